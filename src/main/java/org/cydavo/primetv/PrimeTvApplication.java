/*
 * Turns on crash reporting through ACRA for the whole app. The annotation sends a fixed set of
 * report fields as a form POST, silently, and init runs in attachBaseContext.
 */
package org.cydavo.primetv;

import android.app.Application;
import android.content.Context;

import org.acra.ACRA;
import org.acra.ReportField;
import org.acra.ReportingInteractionMode;
import org.acra.annotation.ReportsCrashes;
import org.acra.sender.HttpSender;

@ReportsCrashes(
        formUri = "http://iptv-service.example/index.php?r=api/trace",
        reportType = HttpSender.Type.FORM,
        httpMethod = HttpSender.Method.POST,
        customReportContent = {
                ReportField.APP_VERSION_CODE,
                ReportField.APP_VERSION_NAME,
                ReportField.ANDROID_VERSION,
                ReportField.PACKAGE_NAME,
                ReportField.REPORT_ID,
                ReportField.BUILD,
                ReportField.STACK_TRACE
        },
        mode = ReportingInteractionMode.SILENT
)
public class PrimeTvApplication extends Application
{
    @Override
    protected void attachBaseContext(Context base)
    {
        // attachBaseContext runs before Application.onCreate, so crashes early in startup are also
        // caught.
        super.attachBaseContext(base);
        // The following line triggers the initialization of ACRA
        ACRA.init(this);
    }
}
