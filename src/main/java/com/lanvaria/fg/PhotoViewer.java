/*
 * Full-screen overlay that shows one picture with its caption, loaded from a URL by Picasso into a
 * zoomable PhotoView, with a spinner shown until the load ends either way.
 */
package com.lanvaria.fg;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.github.chrisbanes.photoview.PhotoView;
import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;

public class PhotoViewer extends RelativeLayout {

    View view;
    PhotoView photoView;

    public PhotoViewer(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }
    public PhotoViewer(Context context, AttributeSet attrs) {
        super(context, attrs, 0);
        init(context);
    }


    /**
     * Attaches the inflated photo layout to this view and keeps the PhotoView that loadImage
     * fills.
     */
    private void init(Context context){
        LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        if (inflater != null) {
            view = inflater.inflate(R.layout.photo, this, true);
        }
        photoView = findViewById(R.id.photo_view);
    }

    public void loadImage(String url, String title) {
        TextView photoLabel = findViewById(R.id.photo_label);
        photoLabel.setText(title);

        // Clearing the drawable first stops the previous picture from showing while the new one
        // loads.
        photoView.setImageDrawable(null);

        final ProgressBar progressBar = findViewById(R.id.photo_preloader);
        progressBar.setVisibility(VISIBLE);

        Picasso.with(getContext()).
                load(url).into(photoView, new Callback() {
            // The spinner is hidden on both success and error, so a failed load leaves an empty
            // image under its caption.
            @Override
            public void onSuccess() {
                progressBar.setVisibility(GONE);
            }

            @Override
            public void onError() {
                progressBar.setVisibility(GONE);
            }
        });
    }


}
