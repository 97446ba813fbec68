/*
 * Base for JS bridge handlers that forward page events to the event reporter. Subclasses keep the
 * ad passed to the constructor and call reportAdEvent. It tags each report with the ad's template
 * type name, its request id and a position for a single ad.
 */
package com.tencent.klevin.ads.widget.webview.handler2;

import com.tencent.klevin.ads.bean.AdInfo;
import com.tencent.klevin.ads.impl.AdTypeMapper;
import com.tencent.klevin.base.report.EventReporter;
import com.tencent.klevin.base.jsbridge.handler.AbstractJsHandler;
import com.tencent.klevin.protocol.sspservice.nano.Sspservice;

public abstract class AbstractReportHandler extends AbstractJsHandler {

    protected AdInfo adInfo;

    public AbstractReportHandler(AdInfo adInfo) {
        this.adInfo = adInfo;
    }

    protected void reportAdEvent(AdInfo adInfo, String eventType, int code, String msg, String param) {
        String templateStr = AdTypeMapper.getAdTypeName(AdTypeMapper.fromTemplate(adInfo.getTemplate()));
        EventReporter.report(templateStr, adInfo.getRequestId(), eventType, code, msg, param, 0,
                "", "success", buildPosition(adInfo), 0);
    }

    /**
     * The position always carries an ad count of one and the ad's position id.
     */
    private Sspservice.Position buildPosition(AdInfo adInfo) {
        Sspservice.Position position = new Sspservice.Position();
        position.adCount = 1;
        position.posId = adInfo.getPosId();
        return position;
    }
}
