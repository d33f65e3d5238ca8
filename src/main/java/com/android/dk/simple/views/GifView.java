/*
 * Plays an animated Movie scaled to the measured width and looped by the uptime clock. setMovie or
 * setMovieResource stores the movie and requests layout; onMeasure then derives the scale and
 * height, and onLayout the centring offsets. Each onDraw computes the frame time, draws that frame
 * and posts the next frame while the view counts as visible. The visibility and screen callbacks
 * keep that flag current and restart the loop when it turns true, because drawing stops posting
 * frames while it is false. Pausing freezes the current frame, and resuming shifts the start time
 * so playback continues from that frame.
 */
package com.android.dk.simple.views;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Movie;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.View;

import java.io.IOException;
import java.io.InputStream;

public class GifView extends View {

    /**
     * The uptime at which playback time 0 lies; 0 means playback has not started yet.
     */
    private long startTime;
    private Movie movie;
    private int movieResourceId;
    private int movieTime = 0;
    private int viewWidth;
    private int movieHeight;
    private float movieScale;
    private float movieLeft;
    private float movieTop;
    private volatile boolean paused = false;
    private boolean visible = true;

    public GifView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public GifView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setupView(context, attrs, defStyle);
    }

    private void drawMovieFrame(Canvas canvas) {
        // Within the last 60 ms of the loop the final frame is drawn, so with duration 1000 a time
        // of 950 draws time 1000.
        if (movieTime >= movie.duration() - 60) {
            movie.setTime(movie.duration());
            canvas.save();
            // Drawing at offsets divided by the scale places the frame at movieLeft, movieTop in
            // view pixels once the canvas is scaled.
            canvas.scale(movieScale, movieScale);
            movie.draw(canvas, movieLeft / movieScale, movieTop / movieScale);
            canvas.restore();
        } else {
            movie.setTime(movieTime);
            canvas.save();
            canvas.scale(movieScale, movieScale);
            movie.draw(canvas, movieLeft / movieScale, movieTop / movieScale);
            canvas.restore();
        }
    }

    @SuppressLint("NewApi")
    private void invalidateIfVisible() {
        if (visible)
            postInvalidateOnAnimation();
    }

    @SuppressLint("NewApi")
    private void setupView(Context context, AttributeSet attrs, int defStyle) {
        // Puts the view on a software layer, so Movie frames are drawn without hardware
        // acceleration.
        setLayerType(View.LAYER_TYPE_SOFTWARE, null);
    }

    private void updateMovieTime() {
        long curTime = SystemClock.uptimeMillis();

        if (startTime == 0) {
            startTime = curTime;
        }

        int duration = movie.duration();

        // A movie reporting a duration of 0 loops over 1000 ms, which also keeps the modulo below
        // from dividing by zero.
        if (duration == 0) {
            duration = 1000;
        }

        // Elapsed time wraps around the duration: a duration of 800 with 2100 ms elapsed gives
        // 500.
        movieTime = (int) ((curTime - startTime) % duration);
    }

    public Movie getMovie() {
        return movie;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (movie != null) {
            if (!paused) {
                updateMovieTime();
                drawMovieFrame(canvas);
                // Posting the next frame from onDraw forms the animation loop, and the loop stops
                // while the view is not visible.
                invalidateIfVisible();
            } else {
                drawMovieFrame(canvas);
            }
        }
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {

        super.onLayout(changed, l, t, r, b);

        // The measured width equals viewWidth, so left is usually 0, and only the vertical offset
        // centres the frame.
        movieLeft = (this.getWidth() - viewWidth) / 2f;
        movieTop = (this.getHeight() - movieHeight) / 2f;
        visible = getVisibility() == View.VISIBLE;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

        if (movie != null) {
            int movieWidth = movie.width();
            int movieHeight = movie.height();

            int maximumWidth = MeasureSpec.getSize(widthMeasureSpec);

            // The scale is the available width over the movie width. A 200 px wide movie in a 600
            // px spec gives 3, so a 100 px height becomes 300; the spec size is used whatever its
            // mode.
            movieScale = 1f / ((float) movieWidth / (float) maximumWidth);

            viewWidth = maximumWidth;
            this.movieHeight = (int) (movieHeight * movieScale) ;

            setMeasuredDimension(viewWidth, this.movieHeight);
        } else {
            setMeasuredDimension(getSuggestedMinimumWidth(), getSuggestedMinimumHeight());
        }
    }

    @Override
    @SuppressLint("NewApi")
    public void onScreenStateChanged(int screenState) {

        super.onScreenStateChanged(screenState);
        visible = screenState == SCREEN_STATE_ON;
        invalidateIfVisible();
    }

    @Override
    @SuppressLint("NewApi")
    protected void onVisibilityChanged(View changedView, int visibility) {
        super.onVisibilityChanged(changedView, visibility);
        visible = visibility == VISIBLE;
        invalidateIfVisible();
    }

    @Override
    protected void onWindowVisibilityChanged(int visibility) {
        super.onWindowVisibilityChanged(visibility);
        visible = visibility == VISIBLE;
        invalidateIfVisible();
    }

    public void setMovie(Movie movie) {
        this.movie = movie;
        requestLayout();
    }

	public void setMovieResource(int movieResId) {
		this.movieResourceId = movieResId;
		InputStream is = getResources().openRawResource(movieResourceId);
		try {
			// The stream is closed in finally even if decoding throws, and a failure to close it
			// is ignored.
			movie = Movie.decodeStream(is);
		} finally {
			try {
				is.close();
			} catch (IOException ignored) {
			}
		}
		requestLayout();
	}

    /**
     * While playing, the next onDraw recomputes the time from the clock, so the value set here
     * holds only while paused.
     */
    public void setMovieTime(int time) {
        movieTime = time;
        invalidate();
    }

    public void setPaused(boolean paused) {
        this.paused = paused;

        if (!paused) {
            // Rebases the start so that elapsed time equals the frozen movieTime, so playback
            // continues from the paused frame instead of jumping.
            startTime = SystemClock.uptimeMillis() - movieTime;
        }

        invalidate();
    }

}
