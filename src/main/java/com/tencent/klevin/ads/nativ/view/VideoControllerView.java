/*
 * Builds the overlay drawn on a native ad's video from plain widgets, stacked in addView order:
 * cover, progress bar, loading wheel, play button, then the two tips on top. The owner drives it
 * through show and hide calls. The ended flag is set by showCover and cleared by hideCover, and it
 * decides whether a play-button tap means play or replay. toggleControls is package-private for
 * CustomVideoView's tap handling.
 */
package com.tencent.klevin.ads.nativ.view;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.squareup.picasso.Picasso;

/**
 * The controls over a native ad's video: its cover, the play button, the progress bar, the loading wheel, and the
 * error and download tips. A tap on the play button tells the listener: a replay once the video has ended, else a
 * play.
 */
public class VideoControllerView extends FrameLayout {
    /** What the controls ask for. */
    public interface ControllerListener {
        /**
         * Every callback has an empty default, so a listener overrides only the events it cares
         * about.
         */
        default void onPlayClicked() {
        }

        default void onReplayClick() {
        }

        default void onFullScreenClicked() {
        }
    }

    private ControllerListener listener;
    private ImageView cover;
    private Button playButton;
    private ProgressBar progressBar;
    private ProgressBar loading;
    private TextView errorTip;
    private TextView downloadTip;
    /**
     * True after showCover, false after hideCover; initViews leaves it unchanged.
     */
    private boolean ended;

    public VideoControllerView(Context context) {
        super(context);
        initViews();
    }

    /** Makes the controls anew. */
    public void initViews() {
        // Clears the old widgets first. The listener and the ended flag survive a rebuild, but a
        // loaded cover image and any shown states do not.
        removeAllViews();
        Context context = getContext();
        cover = new ImageView(context);
        cover.setScaleType(ImageView.ScaleType.CENTER_CROP);
        cover.setBackgroundColor(Color.BLACK);
        addView(cover, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        progressBar = new ProgressBar(context, null, android.R.attr.progressBarStyleHorizontal);
        // A max of 100 lets setProgress take a percentage directly.
        progressBar.setMax(100);
        addView(progressBar, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, Gravity.BOTTOM));
        loading = new ProgressBar(context);
        loading.setVisibility(GONE);
        addView(loading, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER));
        playButton = new Button(context);
        playButton.setText("Play");
        playButton.setVisibility(GONE);
        playButton.setOnClickListener(v -> {
            // Reads the listener once, so the check and the call use the same instance.
            ControllerListener l = listener;
            if (l != null) {
                if (ended) {
                    l.onReplayClick();
                } else {
                    l.onPlayClicked();
                }
            }
        });
        addView(playButton, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER));
        errorTip = tip(context, "The video can't be played");
        downloadTip = tip(context, "The video is downloading");
    }

    private TextView tip(Context context, String text) {
        TextView tip = new TextView(context);
        tip.setText(text);
        tip.setTextColor(Color.WHITE);
        tip.setBackgroundColor(0x99000000);
        tip.setVisibility(GONE);
        addView(tip, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER));
        return tip;
    }

    public void setControllerListener(ControllerListener listener) {
        this.listener = listener;
    }

    /** How the controls are laid out; this view has one layout, inline in the ad's view (0). */
    public void setControlMode(int mode) {
    }

    public void setCoverUrl(String url) {
        // A null or empty URL leaves the cover as it is; Picasso loads the image asynchronously.
        if (url != null && !url.isEmpty()) {
            Picasso.get().load(url).into(cover);
        }
    }

    public void showCover() {
        ended = true;
        cover.setVisibility(VISIBLE);
    }

    public void hideCover() {
        ended = false;
        cover.setVisibility(GONE);
    }

    public void showPlayButton() {
        playButton.setVisibility(VISIBLE);
    }

    public void hidePlayButton() {
        playButton.setVisibility(GONE);
    }

    public void showLoading() {
        loading.setVisibility(VISIBLE);
    }

    public void hideLoading() {
        loading.setVisibility(GONE);
    }

    public void showError() {
        // An error ends loading, so the wheel is hidden when the tip is shown.
        loading.setVisibility(GONE);
        errorTip.setVisibility(VISIBLE);
    }

    public void showDownloadTip() {
        downloadTip.setVisibility(VISIBLE);
    }

    /** Percent played, 0 to 100. */
    public void setProgress(int percent) {
        progressBar.setProgress(percent);
    }

    /**
     * Hides both the play button and the progress bar; a later toggleControls brings back only the
     * progress bar.
     */
    public void hideControls() {
        playButton.setVisibility(GONE);
        progressBar.setVisibility(GONE);
    }

    void toggleControls() {
        // Flips only the progress bar and leaves the play button's visibility alone.
        progressBar.setVisibility(progressBar.getVisibility() == VISIBLE ? GONE : VISIBLE);
    }
}
