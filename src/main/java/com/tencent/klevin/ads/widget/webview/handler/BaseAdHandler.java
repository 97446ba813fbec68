/*
 * Base for the JS-bridge handlers in this package. It holds the AdInfo a handler acts on and gives
 * subclasses one call that files an event report for that ad, tagged with the ad's type name and
 * request id and a one-ad position.
 */
package com.tencent.klevin.ads.widget.webview.handler;

import com.tencent.klevin.ads.bean.AdInfo;
import com.tencent.klevin.ads.impl.AdTypeMapper;
import com.tencent.klevin.base.jsbridge.handler.AbstractJsHandler;
import com.tencent.klevin.base.report.EventReporter;
import com.tencent.klevin.protocol.sspservice.nano.Sspservice;

public abstract class BaseAdHandler extends AbstractJsHandler {
    protected AdInfo adInfo;

    public BaseAdHandler(AdInfo adInfo) {
        this.adInfo = adInfo;
    }

    /**
     * Reports on the AdInfo passed in, not the field, though every subclass here passes the field.
     * The status string is always "success", and the position always has adCount 1 and the ad's
     * posId.
     */
    protected void reportEvent(AdInfo adInfo, String event_type, String data) {

        EventReporter.report(getTemplateKey(adInfo), adInfo.getRequestId(), event_type, 0, "", data, 0, "", "success", buildPosition(adInfo), 0);


    }

    private Sspservice.Position buildPosition(AdInfo mAdInfo) {
        Sspservice.Position position = new Sspservice.Position();
        position.adCount = 1;
        position.posId = mAdInfo.getPosId();
        return position;
    }

    private String getTemplateKey(AdInfo mAdInfo) {
        // The template is mapped first to an ad type and then to that type's name, so ads that
        // share a template share a report key.
        return AdTypeMapper.getAdTypeName(AdTypeMapper.fromTemplate(mAdInfo.getTemplate()));
    }
}
