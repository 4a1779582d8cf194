/*
 * Holds process-wide cached session data in two reset groups: connect success clears login history
 * and connection info, language change clears the tips count and survey list, and login success
 * clears both.
 */
package com.welviza.gamekit.manager

import com.welviza.gamekit.entities.LoginHistory
import com.welviza.gamekit.entities.PlatformConnectionInfo
import com.welviza.gamekit.entities.SurveyList

object CacheDataManager {

    var tipsNumber = 0
    var surveyList: SurveyList? = null
    var loginHistory: Array<LoginHistory> = emptyArray()
    var connectionInfo: Array<PlatformConnectionInfo>? = null

    fun resetDataOnLoginSuccess(){
        resetDataOnConnectSuccess()
        resetDataOnLanguageChange()
    }

    fun resetDataOnConnectSuccess(){
        loginHistory = emptyArray()
        connectionInfo = null
    }

    fun resetDataOnLanguageChange(){
        tipsNumber = 0
        surveyList = null
    }
}
