/*
 * Collects the reports for one filename and navpath in the order they were added. When the list is
 * empty, getLastReport returns a new ErrorReport stamped with the current time instead of null.
 */
package com.welroria.blueboxife.util.playlog

import com.welroria.blueboxife.util.returnTimeString

class BBReportItem(var filename: String, var navpath: String) {

    var reportsArray: ArrayList<BBReport.BaseReport> = ArrayList()

    fun addReport(report: BBReport.BaseReport) {
        reportsArray.add(report)
    }

    fun getLastReport(): BBReport.BaseReport {
        if (reportsArray.size >= 1) {
            return reportsArray[reportsArray.size - 1]
        }
        return BBReport.ErrorReport(returnTimeString(), "Reports Array Error")
    }

}
