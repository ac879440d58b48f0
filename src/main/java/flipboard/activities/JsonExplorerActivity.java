/*
 * Debug browser that walks the app's sections and feed items and shows their serialized JSON. Each
 * screen is a new instance of this activity whose intent carries a display type plus optional
 * section and item ids. TOP offers a menu of what exists, ALL_SECTIONS lists every stored section,
 * and SECTION lists a section's items, fetching them first if none are loaded. ITEM shows JSON for
 * one item, the children of a group, or the section's TOC. Rows come from small adapters sharing
 * one row layout, and a click starts the next level. JSON is serialized off the main thread and
 * can be searched with highlights or shared as text.
 */
package flipboard.activities;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.text.style.BackgroundColorSpan;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;

import app.resources.DrawableResourceIds;
import app.resources.IdRes;
import app.resources.LayoutRes;
import app.resources.MenuRes;

import app.ui.ImageManager;

import flipboard.gui.FLMediaView;
import flipboard.gui.FLTextView2;
import flipboard.gui.actionbar.FLToolbar;
import flipboard.model.FeedItem;
import flipboard.model.Image;
import flipboard.service.FeedItemHandler;
import flipboard.service.FlipboardManager;
import flipboard.service.Section;

import java.text.Normalizer;
import java.util.ArrayList;
import java.util.List;

import json.JsonSerializer;
import util.MathUtils;
import util.Observer;

public class JsonExplorerActivity extends BaseActivity {
    /**
     * Passed through intents as a Serializable extra; a missing value is treated as TOP.
     */
    public enum DisplayType {ITEM, SECTION, ALL_SECTIONS, TOP}
    /**
     * Registered only when a SECTION screen has to fetch items, and removed in onDestroy.
     */
    private Observer<Section, Section.SectionUpdate, Object> sectionListener;
    /**
     * Kept in a field so onResume can refresh the section list's counts.
     */
    private ListAdapter adapter;
    /**
     * Filled in onCreate and read later by the adapters and listeners below.
     */
    TextView jsonView;
    ProgressBar progressBar;
    Section section;
    FeedItem feedItem;
    String sectionId;
    String feedItemId;
    private DisplayType displayType;
    private ListView listView;
    private FLToolbar toolbar;

    /**
     * Matches while ignoring the input's accents and case. The input is decomposed (NFD), its
     * combining marks are stripped and it is lowercased. Then every occurrence of filter gets a
     * yellow background over the same offsets of the original text. The filter is compared as
     * given, so only lowercase, unaccented queries can match. Example: input "Café Bar" and filter
     * "cafe" normalize to "cafe bar", with a match at 0..4, so "Café" is highlighted. Returns the
     * input unchanged when nothing matches.
     */
    public static CharSequence highlightMatches(String filter, String input) {
        String normalized = Normalizer.normalize(input, Normalizer.Form.NFD).replaceAll("\\p{InCombiningDiacriticalMarks}+", "")
                .toLowerCase();

        int index = normalized.indexOf(filter);
        if (index < 0) {
            return input;
        }

        Spannable result = new SpannableString(input);

        while (index >= 0) {
            // The normalized text can differ in length from the input, for example when the input
            // already holds separate combining marks. Both span ends are clamped to the input
            // length to keep setSpan in range.
            int start = Math.min(index, input.length());
            int end = Math.min(index + filter.length(), input.length());
            result.setSpan(new BackgroundColorSpan(Color.YELLOW), start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            // Searching resumes at the end of the previous match, so overlapping matches are
            // skipped: "aaa" with filter "aa" highlights only 0..2.
            index = normalized.indexOf(filter, end);
        }

        return result;
    }

    /**
     * Serialization runs on a background thread, and the result is posted back to the main thread,
     * where views may be changed. A null result shows a fallback message, and the spinner is
     * hidden either way.
     */
    private void loadJson(final Object source) {
        FlipboardManager.getInstance().runInBackground(new Runnable() {
                @Override
                public void run() {
                final String text = JsonSerializer.toJson(source);

                FlipboardManager.getInstance().postOnMainThread(new Runnable() {
                        
                    @Override
                    public void run() {
                        jsonView.setText(text != null ? text : "Could not load JSON");
                        progressBar.setVisibility(View.GONE);
                    }
                });
                }
        });
    }

    /**
     * Builds the intent for the next level; null ids lead to the TOP or ALL_SECTIONS cases, which
     * need no section.
     */
    public Intent createIntent(DisplayType type, String sectionId, String id) {
        Intent intent = new Intent(this, JsonExplorerActivity.class);
        intent.putExtra("sectionId", sectionId);
        intent.putExtra("feedItemId", id);
        intent.putExtra("displayType", type);
        return intent;
    }

    /**
     * Used both for a SECTION's items and for a group item's children. Each click opens an ITEM
     * screen for the clicked item with the same section id. getItemAtPosition is read through the
     * list view, so positions stay right when the SECTION header button sits above the rows.
     */
    void showItems(List<FeedItem> items, String title) {
        toolbar.setTitle(title);
        adapter = new FeedItemAdapter(items);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                Intent intent = new Intent(JsonExplorerActivity.this, JsonExplorerActivity.class);
                intent.putExtra("sectionId", sectionId);
                intent.putExtra("feedItemId", ((FeedItem) adapterView.getItemAtPosition(i)).getId());
                intent.putExtra("displayType", DisplayType.ITEM);
                startActivity(intent);
                }
        });
    }

    @Override
    public String getScreenName() {
        return "json_explorer";
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (isFinishing()) {
            return;
        }

        setContentView(LayoutRes.activity_json_explorer);
        listView = (ListView)findViewById(IdRes.overlay_listview);
        jsonView = (TextView)findViewById(IdRes.json_view);
        progressBar = (ProgressBar)findViewById(IdRes.progress_bar);
        toolbar = findViewById(IdRes.toolbar);
        SearchView searchView = (SearchView) findViewById(IdRes.search_sections);

        setToolbar(toolbar);
        toolbar.addMenuItemListener(new Toolbar.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem item) {
                // The share action sends the JSON view's current text as plain text, so it shares
                // only what has been loaded and shown so far.
                if (item.getItemId() == IdRes.menu_item_array) {
                    Intent i =new Intent();
                    i.setAction(Intent.ACTION_SEND);
                    i.putExtra(Intent.EXTRA_TEXT, jsonView.getText().toString());
                    i.setType("text/plain");
                    startActivity(i);
                    return true;
                }
                return false;
                }
        });

        Intent intent = getIntent();
        sectionId = intent.getStringExtra("sectionId");
        feedItemId = intent.getStringExtra("feedItemId");
        // The section is looked up even when sectionId is null; only TOP and ALL_SECTIONS can
        // continue without one.
        section = FlipboardManager.getInstance().getSectionStore().getSection(sectionId);
        displayType = (DisplayType) intent.getSerializableExtra("displayType");
        if (displayType == null) {
            displayType = DisplayType.TOP;
        }
        // Continues when the section exists, or when no section was asked for and the screen needs
        // none. A missing section for SECTION or ITEM, or an unknown section id, closes the
        // activity.
        if (section != null || sectionId == null && (displayType == DisplayType.ALL_SECTIONS || displayType == DisplayType.TOP)) {
            if (section != null) {
                // feedItem is resolved only through the section, so without a section it stays
                // null.
                feedItem = section.findItemForId(feedItemId);
            }

            switch (displayType) {
                case ITEM:
                    if (feedItem != null) {
                        // A group item gets no single JSON view; its children are listed instead,
                        // each opening its own ITEM screen.
                        if (feedItem.isGroup()) {
                            showItems(feedItem.getItems(), feedItem.getTitle());
                        } else {
                            // The list is hidden and the JSON text view used instead; the spinner
                            // stays until loadJson posts its result.
                            listView.setVisibility(View.GONE);
                            interceptEnabled = false;
                            progressBar.setVisibility(View.VISIBLE);
                            loadJson(feedItem);
                            if (feedItem.getTitle() == null || feedItem.getTitle().length() == 0) {
                                toolbar.setTitle("~ No Title Found ~");
                            } else {
                                toolbar.setTitle(feedItem.getTitle());
                            }

                            // Search is wired only on the single-item JSON screen; other screens
                            // leave the search view without a listener.
                            searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
                                @Override
                                public boolean onQueryTextSubmit(String s) {
                                    return false;
                                }

                                @Override
                                public boolean onQueryTextChange(String s) {
                                    // Highlighting starts at three characters. The text is read
                                    // back with toString(), which drops earlier spans, so each
                                    // change shows only the current query's highlights.
                                    if (!TextUtils.isEmpty(s) && s.length() >= 3) {
                                        TextView textView = jsonView;
                                        textView.setText(highlightMatches(s, jsonView.getText().toString()));
                                    }
                                    return false;
                                }
                            });

                            setToolbar(toolbar);
                        }
                    } else {
                        // No item resolved. This is the path taken by the SECTION header button,
                        // which passes a null item id, so the section's TOC JSON is shown instead.
                        listView.setVisibility(View.GONE);
                        interceptEnabled = false;
                        progressBar.setVisibility(View.VISIBLE);
                        loadJson(section.getTocSection());
                        toolbar.setTitle(section.getDisplayTitle());
                    }
                    break;

                case SECTION:
                    // Added as a list header, so it sits above the items and handles its own
                    // clicks. It opens the section's TOC JSON through the ITEM path with a null
                    // item id.
                    Button footer = new Button(this);
                    footer.setText("Section JSON");
                    footer.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                            startActivity(createIntent(DisplayType.ITEM, sectionId, null));
                            }
                    });
                    listView.addHeaderView(footer);

                    final List<FeedItem> objects = section.ensureItemsLoaded();
                    // Nothing is loaded yet, so the spinner is shown, the section's END_UPDATE is
                    // awaited, and then the items are listed. Other update kinds are ignored.
                    if (objects.size() == 0) {
                        progressBar.setVisibility(View.VISIBLE);
                        sectionListener = new Observer<Section, Section.SectionUpdate, Object>() {
                            @Override
                            public void update(Section section, Section.SectionUpdate arg, Object payload) {
                                if (arg == Section.SectionUpdate.END_UPDATE) {
                                    // The list is built in a post to the main thread, where views
                                    // may be changed.
                                    FlipboardManager.getInstance().postOnMainThread(new Runnable() {
                                            @Override
                                            public void run() {
                                            progressBar.setVisibility(View.GONE);
                                            // Uses the activity's section field rather than the
                                            // callback argument and reads the items again now that
                                            // the refresh has ended.
                                            showItems(JsonExplorerActivity.this.section.ensureItemsLoaded(), JsonExplorerActivity.this.section.getDisplayTitle());
                                            }
                                    });
                                }
                            }
                        };
                        section.addObserver(sectionListener);
                        // The observer is registered before the refresh starts, so the end event
                        // cannot be missed.
                        FeedItemHandler.refreshSection(section, true, false);
                    } else {
                        showItems(objects, section.getDisplayTitle());
                    }
                    break;

                case ALL_SECTIONS:
                    toolbar.setTitle("JSON Explorer");

                    final List<Section> sections = FlipboardManager.getInstance().getSectionStore().getSections();
                    adapter = new SectionAdapter(sections);
                    listView.setAdapter(adapter);

                    listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                            @Override
                            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                            Intent intent = new Intent(JsonExplorerActivity.this, JsonExplorerActivity.class);
                            // Sections are passed on by their remote id, which the next screen
                            // looks up in the section store.
                            intent.putExtra("sectionId", ((Section) adapterView.getItemAtPosition(i)).getRemoteId());
                            intent.putExtra("displayType", DisplayType.SECTION);
                            startActivity(intent);
                            }
                    });
                    break;

                default:
                    // With neither a section nor an item, the only choice left is the full list,
                    // so the ALL_SECTIONS screen is opened on top of this one.
                    if (feedItem == null && section == null) {
                        startActivity(createIntent(DisplayType.ALL_SECTIONS, null, null));
                    } else {
                        toolbar.setTitle("JSON Explorer");
                        // Rows are added only for what was resolved, which lets DisplayTypeAdapter
                        // dereference feedItem and section without null checks. With only a
                        // section, the list is [SECTION, ALL_SECTIONS]; ALL_SECTIONS is always
                        // offered.
                        List<DisplayType> displayTypes = new ArrayList<>();
                        if (feedItem != null) {
                            displayTypes.add(DisplayType.ITEM);
                        }
                        if (section != null) {
                            displayTypes.add(DisplayType.SECTION);
                        }
                        displayTypes.add(DisplayType.ALL_SECTIONS);
                        final DisplayTypeAdapter displayTypeAdapter = new DisplayTypeAdapter(displayTypes);
                        listView.setAdapter(displayTypeAdapter);

                        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                                @Override
                                public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                                DisplayType type = displayTypeAdapter.getItem(i);
                                // Passes both ids on, so an ITEM choice reopens the same item and
                                // a SECTION choice the same section.
                                startActivity(createIntent(type, sectionId, feedItemId));
                                }
                        });
                        break;

                    }
            }
        } else {
            finish();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(MenuRes.json_explorer, menu);
        return true;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The observer exists only for a SECTION screen that started empty, hence both checks.
        if (sectionListener != null && section != null) {
            section.removeObserver(sectionListener);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // A section screen visited in between may have loaded items, so the per-section counts are
        // redrawn.
        if (displayType == DisplayType.ALL_SECTIONS && adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }

    @Override
    protected void applyOrientation() {
        // Lets the screen follow the user's rotation setting.
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_USER);
    }

    /**
     * Base adapter over a fixed list: a null list becomes empty, and each row's id is its
     * position.
     */
    private static abstract class ListAdapter<E> extends BaseAdapter {
        List<E> items;
        public ListAdapter(List<E> list) {
            if (list == null) {
                list = new ArrayList<>();
            }
            items = list;
        }

        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public E getItem(int i) {
            return items.get(i);
        }

        @Override
        public long getItemId(int i) {
            return i;
        }
    }

    private class SectionAdapter extends ListAdapter<Section> {
        public SectionAdapter(List<Section> items) {
            super(items);
        }

        @Override
        public View getView(int i, View view, ViewGroup viewGroup) {
            ViewHolder holder;
            // Rows are recycled. A new row is inflated and its child views cached once in a
            // ViewHolder tag, and reused rows take the cached views.
            if (view == null) {
                view = getLayoutInflater().inflate(LayoutRes.json_explorer_item, null);
                holder = new ViewHolder();
                holder.image = view.findViewById(IdRes.drawer_image);
                holder.title = view.findViewById(IdRes.drawer_title);
                holder.subtitle = view.findViewById(IdRes.drawer_subtitle);
                view.setTag(holder);
            } else {
                holder = (ViewHolder)view.getTag();
            }
            final Section section = items.get(i);
            // The image prefers the TOC item's image and falls back to the section's own image
            // URL.
            FeedItem tocItem = section.getTocItem();
            if (tocItem != null) {
                ImageManager.create(JsonExplorerActivity.this)
                        .load(tocItem.getAvailableImage())
                        .into(holder.image);
            } else {
                ImageManager.create(JsonExplorerActivity.this)
                        .loadUrl(section.getImageUrl())
                        .into(holder.image);
            }

            holder.title.setText(section.getDisplayTitle());
            // ensureItemsLoaded is called for each row. A zero count prompts the user to open the
            // section, whose screen then triggers a refresh.
            final int size = section.ensureItemsLoaded().size();
            if (size == 0) {
                holder.subtitle.setText("Select to fetch new items");
            } else {
                holder.subtitle.setText(size + " items loaded");
            }
            return view;
        }
    }

    private class FeedItemAdapter extends ListAdapter<FeedItem> {
        public FeedItemAdapter(List<FeedItem> items) {
            super(items);
        }

        @Override
        public View getView(int i, View view, ViewGroup viewGroup) {
            ViewHolder holder;
            if (view == null) {
                view = getLayoutInflater().inflate(LayoutRes.json_explorer_item, null);
                holder = new ViewHolder();
                holder.image = view.findViewById(IdRes.drawer_image);
                holder.title = view.findViewById(IdRes.drawer_title);
                holder.subtitle = view.findViewById(IdRes.drawer_subtitle);
                view.setTag(holder);
            } else {
                holder = (ViewHolder)view.getTag();
            }
            final FeedItem item = items.get(i);
            ImageManager.create(JsonExplorerActivity.this)
                    .load(item.getAvailableImage())
                    .into(holder.image);
            holder.title.setText(item.getTitle());

            // Creation time is in seconds and is converted to milliseconds for DateUtils, so 90
            // becomes 90000. Date and time are formatted separately and then joined.
            long millis = item.getDateCreated() * 1000L;
            String date = DateUtils.formatDateTime(JsonExplorerActivity.this, millis, 0);
            String time = DateUtils.formatDateTime(JsonExplorerActivity.this, millis, DateUtils.FORMAT_SHOW_TIME);
            holder.subtitle.setText("created " + date + " at " + time);
            return view;
        }
    }

    /**
     * Holds one row's child views so recycled rows skip the view lookups.
     */
    static class ViewHolder {
        FLMediaView image;
        FLTextView2 title;
        FLTextView2 subtitle;
    }

    private class DisplayTypeAdapter extends ListAdapter<DisplayType> {
        public DisplayTypeAdapter(List<DisplayType> items) {
            super(items);
        }

        @Override
        public View getView(int i, View view, ViewGroup viewGroup) {
            ViewHolder holder;
            if (view == null) {
                view = getLayoutInflater().inflate(LayoutRes.json_explorer_item, null);
                holder = new ViewHolder();
                holder.image = view.findViewById(IdRes.drawer_image);
                holder.title = view.findViewById(IdRes.drawer_title);
                holder.subtitle = view.findViewById(IdRes.drawer_subtitle);
                view.setTag(holder);
            } else {
                holder = (ViewHolder)view.getTag();
            }
            DisplayType type = getItem(i);

            FeedItem item;
            Image image;
            long millis;
            String date;
            String time;

            // ITEM shows the current item. SECTION shows the current section with its loaded
            // count. ALL_SECTIONS shows the total number of stored sections with a fixed icon.
            // ITEM and SECTION rely on onCreate adding them only when feedItem or section is
            // non-null.
            switch(type) {
                case ITEM:
                    item = feedItem;
                    image = item.getAvailableImage();
                    if (image != null) {
                        ImageManager.create(JsonExplorerActivity.this)
                                .load(image)
                                .into(holder.image);
                    }

                    holder.title.setText(item.getTitle());

                    millis = item.getDateCreated() * 1000L;
                    date = DateUtils.formatDateTime(JsonExplorerActivity.this, millis, 0);
                    time = DateUtils.formatDateTime(JsonExplorerActivity.this, millis, DateUtils.FORMAT_SHOW_TIME);
                    holder.subtitle.setText("created " + date + " at " + time);
                    break;

                case SECTION:
                    item = section.getTocItem();
                    if (item != null) {
                        image = item.getAvailableImage();
                        if (image != null) {
                            ImageManager.create(JsonExplorerActivity.this).load(image)
                                    .into(holder.image);
                        }
                    } else {
                        if (section.getImageUrl() != null) {
                            ImageManager.create(JsonExplorerActivity.this).loadUrl(section.getImageUrl())
                                    .into(holder.image);
                        }
                    }

                    holder.title.setText(section.getDisplayTitle());
                    holder.subtitle.setText(section.ensureItemsLoaded().size() + " items loaded");
                    break;

                case ALL_SECTIONS:
                    holder.title.setText("All Sections");
                    int sections = FlipboardManager.getInstance().getSectionStore().getSections().size();
                    holder.subtitle.setText(sections + " Sections");
                    holder.image.setImageResource(DrawableResourceIds.ic_sections);
                    break;

                default:
                    break;
            }
            return view;
        }
    }
}
