// Stand-in for the Mimo ad SDK's template (express) ad loader: asks the ad service for a template
// ad for the placement and answers on the main looper with it (drawn later into the config's
// template container), an empty list without fill, or an error.
package com.xiaomi.ad.mediation.template;

import android.content.Context;

import com.xiaomi.ad.mediation.MMAdConfig;
import com.xiaomi.ad.mediation.MMAdError;
import com.xiaomi.ad.mediation.internal.MimoAdService;

import java.util.ArrayList;
import java.util.List;

public class MMAdTemplate {
    private final Context context;
    private final String placementId;

    public MMAdTemplate(Context context, String placementId) {
        this.context = context;
        this.placementId = placementId;
    }

    public void onCreate() {
    }

    public void load(MMAdConfig config, TemplateAdListener listener) {
        MimoAdService.Answer answer = MimoAdService.request("template", placementId);
        MimoAdService.post(() -> {
            if (answer.errorCode != 0) {
                listener.onTemplateAdLoadError(new MMAdError(answer.errorCode));
                return;
            }
            List<MMTemplateAd> ads = new ArrayList<>();
            if (answer.fill) {
                ads.add(new MMTemplateAd(context, config.getTemplateContainer(), config.viewWidth, config.viewHeight));
            }
            listener.onTemplateAdLoaded(ads);
        });
    }

    public interface TemplateAdListener {
        void onTemplateAdLoaded(List<MMTemplateAd> list);

        void onTemplateAdLoadError(MMAdError error);
    }
}
