/*
 * Shows the station schedule as a list of one-line entries. init inflates schedule_view into this
 * layout and keeps the ListView and an OkHttp client. Each getData call shows the preloader and
 * fetches a JSON object whose "Schedule" array holds Day, Time and Title entries. It formats each
 * entry into one string and swaps in a new adapter on the UI thread. Every way back to the views
 * goes through MainActivity.runOnUiThread, so the view's context must be a MainActivity. On
 * failure only the preloader hides, and the previous list stays.
 */
package com.lanvaria.fg;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import java.io.IOException;
import java.util.ArrayList;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Lists the station's programme schedule. getData fetches it and rebuilds the list on the UI
 * thread.
 */
public class ScheduleView extends RelativeLayout {

    /**
     * One client per view, created in init and reused by every getData call.
     */
    OkHttpClient client;
    /**
     * Package-visible; the tests read its adapter directly.
     */
    ListView listView;

    public ScheduleView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }
    /**
     * Constructor used for XML inflation; it passes default style 0 and runs the same init.
     */
    public ScheduleView(Context context, AttributeSet attrs) {
        super(context, attrs, 0);
        init(context);
    }
    private void init(Context context) {
        // With attachToRoot true, the layout's children become children of this view, so the
        // findViewById calls on this view find schedule_list and schedule_preloader.
        LayoutInflater.from(context).inflate(R.layout.schedule_view, this, true);
        client = new OkHttpClient();
        listView = findViewById(R.id.schedule_list);
    }

    public void getData() {
        // Final so that the callback, running later on another thread, can still refer to the same
        // ProgressBar.
        final ProgressBar progressBar = findViewById(R.id.schedule_preloader);
        progressBar.setVisibility(VISIBLE);

        Request request = new Request.Builder()
                .url("http://www.radio-station.example/Api/GetSchedule").build();

        // As in Events, a failed or malformed answer hides the preloader.
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                hidePreloader();
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                try {
                    // Any missing "Schedule" key, or any missing field in an entry, throws
                    // JSONException, and the whole answer is dropped, not just that entry.
                    JSONArray schedule = new JSONObject(response.body().string()).getJSONArray("Schedule");
                    // Built completely on the OkHttp thread and only handed to the UI thread; an
                    // empty array yields an empty list.
                    final ArrayList<String> entries = new ArrayList<>();
                    for (int i = 0; i < schedule.length(); i++) {
                        JSONObject entry = schedule.getJSONObject(i);
                        // For example, Day "Monday", Time "08:00" and Title "Morning Show" give
                        // "Monday 08:00  Morning Show", with two spaces before the title.
                        entries.add(entry.getString("Day") + " " + entry.getString("Time") + "  "
                                + entry.getString("Title"));
                    }
                    ((MainActivity) getContext()).runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // A new adapter replaces the old one on every load, so repeated
                            // getData calls do not append duplicates.
                            listView.setAdapter(new ArrayAdapter<>(getContext(),
                                    android.R.layout.simple_list_item_1, entries));
                            progressBar.setVisibility(GONE);
                        }
                    });
                } catch (JSONException e) {
                    e.printStackTrace();
                    hidePreloader();
                }
            }
        });
    }

    /**
     * Looks the preloader up again, so it needs no captured reference. It can be called from any
     * thread, because the change is posted to the UI thread.
     */
    void hidePreloader() {
        ((MainActivity) getContext()).runOnUiThread(new Runnable() {
            @Override
            public void run() {
                findViewById(R.id.schedule_preloader).setVisibility(GONE);
            }
        });
    }
}
