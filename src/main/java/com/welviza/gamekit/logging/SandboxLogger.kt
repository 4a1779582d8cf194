/*
 * Collects log entries while sandbox log collection is enabled. Once twenty have accumulated, it
 * serializes them into one bracketed, comma-separated string, reports that string through the
 * sandbox service, and starts over.
 */
package com.welviza.gamekit.logging

import com.welviza.gamekit.globals.Globals
import com.welviza.gamekit.manager.ServiceManager
import com.welviza.gamekit.mp.timestamp

class SandboxLogger : LoggerInterface {
    private var count = 0
    private val batchPostLimit = 20
    private var contentData:String = ""
    private val logList: MutableList<LogTraceInfo> = mutableListOf();
    override var minLevel: LogLevel = LogLevel.DEBUG;
    override fun write(traceInfo: LogTraceInfo) {
        if(Globals.isSandBox && Globals.enableSandboxLogCollect) {
            count +=1;
            logList.add(traceInfo)
            if (count >= batchPostLimit) {
                 val tempList:MutableList<LogTraceInfo> = mutableListOf()
                 tempList.addAll(logList)
                 logList.clear()
                 contentData +="["
                 for (log in tempList) {
                     // Rewrites each entry's createTime in place by subtracting timestamp, before
                     // the entry is stringified.
                     log.createTime-=timestamp;
                     contentData += "$log,"
                 }
                 // Drops the comma left after the last entry, so three entries give [a,b,c].
                 contentData = contentData.trimEnd(',')
                 contentData +="]"
                 ServiceManager.sandboxService.reportLog(contentData)
                 contentData =""
                 count = 0;
             }
        }
    }


}
