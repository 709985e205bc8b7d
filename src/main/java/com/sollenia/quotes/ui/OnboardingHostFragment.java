/*
 * Shows a loading view while it fetches the onboardingConfig remote config, then starts onboarding
 * according to the config's style. The callback parses the style and an optional mainAsset and
 * requires a non-empty mainAsset for every style except manual. It logs the start to analytics and
 * the log. It then either puts an OnboardingFragment into the activity's fragmentContainer or, for
 * skip, completes onboarding directly with the main asset plus USD and EUR. Unknown styles and
 * parse errors are rethrown from the callback unchanged.
 */
package com.sollenia.quotes.ui;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.sollenia.quotes.source.Currency;
import com.sollenia.quotes.util.RemoteConfigHelper;
import com.sollenia.quotes.util.analytics.AnalyticsEvents;

import e.d.a.a.log.Log2;

import kotlin.Unit;
import kotlin.collections.CollectionsKt;
import kotlin.jvm.functions.Function2;
import kotlin.jvm.internal.Intrinsics;

import org.json.JSONException;
import org.json.JSONObject;

public final class OnboardingHostFragment extends Fragment {
    // Default onboarding config used when the remote one is unavailable.
    private static final String styleJson;

    static {
        try {
            JSONObject object = new JSONObject();
            // Manual style needs no mainAsset, so this default passes the validation in
            // handleConfig.
            object.put("style", "manual");
            styleJson = object.toString();
        } catch (JSONException error) {
            throw sneakyThrow(error);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(com.sollenia.quotes.R.layout.fragment_loading, container, false);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        (new RemoteConfigHelper(this.requireContext(), this.getLifecycle())).fetchWithDefault("onboardingConfig", styleJson, new Function2() {
            @Override
            public Object invoke(Object cfgLoadResult, Object configJson) {
                this.handleConfig((String) cfgLoadResult, (String) configJson);
                return Unit.INSTANCE;
            }

            public final void handleConfig(String cfgLoadResult, String configJson) {
                try {
                    JSONObject config = new JSONObject(configJson);
                    String style = config.getString("style");
                    String mainAsset = config.has("mainAsset") ? config.getString("mainAsset") : null;
                    // For example, {"style":"highlight"} with no mainAsset, or with an empty one,
                    // is rejected here before anything is logged or shown.
                    if (!Intrinsics.areEqual(style, "manual")) {
                        CharSequence asset = mainAsset;
                        boolean assetEmpty;
                        if (asset != null && asset.length() != 0) {
                            assetEmpty = false;
                        } else {
                            assetEmpty = true;
                        }

                        if (assetEmpty) {
                            throw new Exception("cannot apply STYLE=" + style + " with empty mainAsset");
                        }
                    }

                    (new AnalyticsEvents(OnboardingHostFragment.this.requireContext())).logOnboardingStart(cfgLoadResult, style, mainAsset);
                    Log2.log("onbrd", "start (cfgLoadResult=" + cfgLoadResult + ", style=" + style + ", mainAsset=" + mainAsset + ")");
                    if (style != null) {
                        switch (style) {
                            case "preselect":
                                OnboardingHostFragment.this.showFragment(style, mainAsset);
                                return;
                            case "highlight":
                                OnboardingHostFragment.this.showFragment(style, mainAsset);
                                return;
                            case "skip":
                                // Cannot fail here, because any non-manual style already had its
                                // mainAsset checked as non-empty above.
                                Intrinsics.checkNotNull(mainAsset);
                                OnboardingFragment.Companion.complete(OnboardingHostFragment.this.requireActivity(), style, CollectionsKt.listOf(new String[]{mainAsset, Currency.USD.getCode(), Currency.EUR.getCode()}), MainFragment.Companion.newInstance());
                                return;
                            // Any mainAsset given with manual style is ignored.
                            case "manual":
                                OnboardingHostFragment.this.showFragment(style, null);
                                return;
                            default:
                                break;
                        }
                    }

                    throw new Exception("unknown onbrd style=" + style);
                } catch (Throwable error) {
                    throw sneakyThrow(error);
                }
            }
        });
    }

    private final void showFragment(String style, String mainAsset) {
        OnboardingFragment fragment = OnboardingFragment.Companion.newInstance(style, mainAsset);
        FragmentTransaction transaction = this.requireActivity().getSupportFragmentManager().beginTransaction();
        transaction.replace(com.sollenia.quotes.R.id.fragmentContainer, fragment);
        // Allowing state loss keeps the commit from throwing if the callback arrives after the
        // activity has saved its state; the replace may then be lost when the activity is
        // recreated.
        transaction.commitAllowingStateLoss();
    }

    /**
     * Rethrows any throwable as-is without declaring it, and never returns normally.
     */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
