/*
 * Shows a scrolling list of captioned thumbnails for a chosen category, fetched page by page from
 * a web API, and opens the full picture in the activity's photo viewer on tap. loadData resets the
 * shared list and counter, asks for page 0 only to learn the total, then fires one getData request
 * per page. Each page's answer appends to eventVOs under a lock on this view. When the counter
 * reaches the total, the UI thread rebuilds the adapter and hides the preloader. The identity of
 * the eventVOs list marks the current load, so answers for a replaced load are ignored.
 */
package com.lanvaria.fg;

import android.content.Context;
import android.support.annotation.NonNull;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.github.chrisbanes.photoview.PhotoView;
import com.squareup.picasso.Picasso;

import java.io.IOException;
import java.util.ArrayList;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Events extends RelativeLayout {

    /**
     * The root returned by inflating the events layout into this view; it stays null if no
     * inflater service is found.
     */
    View view;
    OkHttpClient client;
    ArrayList<EventVO> eventVOs;
    ListView listView;
    CustomList customList;
    /**
     * Posts added for the current load, guarded by this object's monitor; it is reset in loadData
     * and compared against totalItem to tell when every page has arrived.
     */
    int itemCount = 0;
    /**
     * TotalCount from the first answer of the current load, set inside the same lock that guards
     * itemCount.
     */
    int totalItem;
    PhotoView photoView;

    public Events(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }
    public Events(Context context, AttributeSet attrs) {
        super(context, attrs, 0);
        init(context);
    }
    /**
     * Attaches the inflated layout to this view and wires the list to an adapter over the initial
     * empty list. The cast requires the hosting context to be MainActivity, because the adapter's
     * click handler reaches its photo viewer.
     */
    private void init(Context context) {

        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        if (inflater != null) {
            view = inflater.inflate(R.layout.events, this, true);
        }
        client = new OkHttpClient();
        eventVOs = new ArrayList<>();

        listView = findViewById(R.id.list_view);
        customList = new CustomList((MainActivity) getContext());
        listView.setAdapter(customList);

    }

    /**
     * Requests one page, given as a decimal string index, for category cid. loadData's callback
     * calls it once per page while holding the lock, so the list captured below belongs to that
     * load.
     */
    void getData(String index, String category) {
        // The list of the load that asks for this page; a newer load replaces eventVOs.
        final ArrayList<EventVO> list = eventVOs;
        FormBody formBody = new FormBody.Builder()
                .add("index", index)
                .add("cid", category)
                .build();

        Request request = new Request.Builder()
                .url("http://www.radio-station.example/Api/GetPosts12")
                .post(formBody).build();

        // The callbacks run on an OkHttp background thread. A failed page is dropped without
        // retry, so the count then never reaches totalItem; the preloader is hidden instead.
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                hidePreloader(list);
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {

                try {
                    String res = response.body().string();
                    JSONObject jsonObject = new JSONObject(res);
                    JSONArray posts = jsonObject.getJSONArray("Posts");
                    boolean done;
                    // pages arrive on parallel threads, so the shared list and counter are guarded
                    synchronized (Events.this) {
                        if (list != eventVOs) {
                            return;
                        }
                        for (int i = 0; i < posts.length(); i++) {
                            JSONObject post = (JSONObject) posts.get(i);
                            // ThumbPath becomes the row thumbnail and Image the full picture
                            // opened on tap; both paths are joined directly to the site root.
                            eventVOs.add(new EventVO("http://radio-station.example" + post.getString("ThumbPath"),
                                    "http://radio-station.example" + post.getString("Image"), post.getString("Caption")));
                            itemCount++;
                        }
                        // Example: TotalCount 30 arrives as pages of 12, 12 and 6 posts, and only
                        // the answer that brings itemCount to 30 sets done, whichever page lands
                        // last. Posts are appended in arrival order, not page order.
                        done = itemCount == totalItem;
                    }
                    if (done) {
                        ((MainActivity) getContext()).runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // Checked again on the UI thread, because a new load may have
                                // begun after the lock was released.
                                if (list != eventVOs) {
                                    return;
                                }
                                // A new adapter is needed because loadData swapped eventVOs for a
                                // fresh list, while the old adapter still counts rows from the
                                // list it was built over.
                                customList = new CustomList((MainActivity) getContext());
                                listView.setAdapter(customList);
                                ProgressBar progressBar = findViewById(R.id.events_preloader);
                                progressBar.setVisibility(GONE);
                            }
                        });
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    hidePreloader(list);
                }
            }
        });
    }

    /**
     * The first request asks for page 0 only to read TotalCount, and its posts are not kept. Every
     * page, including 0, is then requested again through getData. If TotalCount is 0, no page is
     * requested and the preloader is hidden.
     */
    public void loadData(final String category) {

        // The panel and its spinner are shown before any network work, so the spinner appears even
        // if the request fails at once.
        setVisibility(VISIBLE);
        ProgressBar progressBar = findViewById(R.id.events_preloader);
        progressBar.setVisibility(VISIBLE);

        // Resetting before any request means the new category counts from zero. The new list
        // also marks this load: answers for an older one are dropped.
        final ArrayList<EventVO> list;
        synchronized (this) {
            itemCount = 0;
            list = eventVOs = new ArrayList<>();
        }
        // ArrayAdapter.clear empties the list the adapter was built over, which is the previous
        // load's list, so the old rows vanish at once.
        customList.clear();

        FormBody formBody = new FormBody.Builder()
                .add("index", "0")
                .add("cid", category)
                .build();

        Request request = new Request.Builder()
                .url("http://www.radio-station.example/Api/GetPosts12")
                .post(formBody).build();

        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                hidePreloader(list);
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {

                try {
                    String res = response.body().string();
                    JSONObject jsonObject = new JSONObject(res);
                    // Held while the pages are asked for, so that they go to this load's list.
                    synchronized (Events.this) {
                        if (list != eventVOs) {
                            return;
                        }
                        totalItem = jsonObject.getInt("TotalCount");
                        // the API serves 12 posts per page
                        Double totalPage = Math.ceil((double) totalItem / 12);
                        // Example: TotalCount 25 gives ceil(25 / 12) = 3 pages, indexes 0, 1 and
                        // 2. The Integer counter is unboxed for the comparison with the Double.
                        for(Integer i = 0; i < totalPage;i++) {
                            getData(i.toString(), category);
                        }
                        if (totalItem == 0) {
                            hidePreloader(list);
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    hidePreloader(list);
                }
            }
        });

    }

    /**
     * Hides the preloader where a load ends with nothing to show, unless a newer load has begun.
     */
    void hidePreloader(final ArrayList<EventVO> list) {
        ((MainActivity) getContext()).runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Compared by reference, so only the list created by the load that asked for this
                // matches.
                if (list == eventVOs) {
                    findViewById(R.id.events_preloader).setVisibility(GONE);
                }
            }
        });
    }

    /**
     * Kept in a row's tag so that a recycled row reuses its label and image views without calling
     * findViewById again.
     */
    static class ViewHolder {
        private ImageView image;
        private TextView label;
    }

    /**
     * One post: Image holds the thumbnail URL shown in the row, Url holds the full picture opened
     * in the viewer, and Title is the caption used for both.
     */
    class EventVO {
        public String Image;
        public String Url;
        public String Title;
        public EventVO(String image, String url, String title) {
            this.Image = image;
            this.Url = url;
            this.Title = title;
        }
    }

    /**
     * getView reads items from the eventVOs field directly, while the row count comes from the
     * list passed at construction; both must refer to the same list.
     */
    class CustomList extends ArrayAdapter<EventVO> {
        /**
         * The activity whose photo viewer opens when a thumbnail is tapped.
         */
        private  final MainActivity context;
        public CustomList(MainActivity context) {
            super(context, R.layout.event_item, eventVOs);
            this.context = context;
        }

        @NonNull
        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            View rowView;
            final EventVO eventVO = eventVOs.get(position);
            ViewHolder viewHolder;
            // A null convertView means there is no row to recycle, so one is inflated and its
            // holder stored as its tag; otherwise the holder is read back from the recycled row.
            if(convertView == null) {
                viewHolder = new ViewHolder();
                LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                rowView = inflater.inflate(R.layout.event_item, parent, false);
                viewHolder.label = rowView.findViewById(R.id.label);
                viewHolder.image = rowView.findViewById(R.id.imageView);
                rowView.setTag(viewHolder);
            } else {
                rowView = convertView;
                viewHolder = (ViewHolder) convertView.getTag();
            }

            // The position is stored on the image and read back in onClick, so a recycled row
            // opens the item it now shows. Example: a row that showed item 2 and is reused for
            // item 7 gets tag 7 here.
            viewHolder.image.setTag(position);
            viewHolder.image.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The viewer is shown first; loadImage then clears the old picture and shows
                    // its own spinner until the full image arrives.
                    context.photoView.setVisibility(VISIBLE);
                    Integer pos = (Integer) view.getTag();
                    EventVO v = eventVOs.get(pos);
                    context.photoView.loadImage(v.Url, v.Title);
                }
            });

            viewHolder.label.setText(eventVO.Title);
            // Picasso loads the thumbnail asynchronously into the possibly recycled image view.
            Picasso.with(context).load(eventVO.Image).into(viewHolder.image);

            return rowView;
        }
    }

}
