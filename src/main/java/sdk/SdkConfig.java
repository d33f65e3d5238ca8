package sdk;

import android.content.Context;

/**
 * Settings of the app's screen SDK: the title bar's height and its colour resource, which
 * SdkManager also gives the status bar.
 */
public class SdkConfig {
    public final Context context;
    public final int titleHeight;
    public final int titleBarColor;

    private SdkConfig(SdkConfigBuilder builder) {
        context = builder.context;
        titleHeight = builder.titleHeight;
        titleBarColor = builder.titleBarColor;
    }

    public static class SdkConfigBuilder {
        private final Context context;
        private int titleHeight;
        private int titleBarColor;

        public SdkConfigBuilder(Context context) {
            this.context = context;
        }

        public SdkConfigBuilder setTitleHeight(int titleHeight) {
            this.titleHeight = titleHeight;
            return this;
        }

        public SdkConfigBuilder setTitleBarColor(int colorRes) {
            this.titleBarColor = colorRes;
            return this;
        }

        public SdkConfig build() {
            return new SdkConfig(this);
        }
    }
}
