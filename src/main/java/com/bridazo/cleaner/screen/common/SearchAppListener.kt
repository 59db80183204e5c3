/*
 * Callback for receiving the list of apps found by a search.
 */
package com.bridazo.cleaner.screen.common

import com.bridazo.cleaner.model.App
import java.util.ArrayList

interface SearchAppListener {

    fun onFinishSearchApp(arrayList: ArrayList<App>)

}
