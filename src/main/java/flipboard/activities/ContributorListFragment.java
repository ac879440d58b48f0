/*
 * Shows a magazine section's owner and contributors in a list with two header rows. The owner can
 * remove contributors, with a window in which to undo. When the list has enough rows, anyone can
 * filter it by name. onCreate resolves the section from the id argument and sets canEdit, and
 * onCreateView builds the adapter, waiting for one refresh if contributors aren't loaded yet.
 * Removal takes two steps: the row leaves the adapter at once, and pendingCommentary holds it
 * until the undo snackbar is dismissed or the fragment pauses, when commitPendingRemoval passes it
 * to the section.
 */
package flipboard.activities;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ListView;

import androidx.appcompat.widget.SearchView;

import util.StringFormatter;

import flipboard.gui.FLMediaView;
import flipboard.gui.FLTextView;
import flipboard.gui.FollowButton;
import flipboard.gui.ToastUtil;
import flipboard.gui.actionbar.FLToolbar;
import flipboard.gui.section.GroupMagazineInvites;
import flipboard.gui.section.SectionLinkRouter;
import flipboard.model.Commentary;
import flipboard.model.FeedItem;
import flipboard.model.FeedSectionLink;
import flipboard.service.FlapService;
import flipboard.service.Section;
import flipboard.service.FlipboardManager;

import com.nispok.snackbar.Snackbar;
import com.nispok.snackbar.SnackbarManager;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import com.nispok.snackbar.listeners.ActionClickListener;
import com.nispok.snackbar.listeners.EventListener;

import app.resources.ColorRes;
import app.resources.DimenRes;
import app.resources.MenuRes;
import app.resources.StringRes;
import app.resources.LayoutRes;
import app.resources.IdRes;
import app.resources.DrawableResourceIds;
import app.ui.ImageManager;

public class ContributorListFragment extends BaseFragment {
    private FLToolbar toolbar;
    private ListView listView;

    /**
     * Resolved in onCreate from the extra_section_id argument. Every other member reads it, so
     * onCreate must run before them.
     */
    Section section;
    /**
     * Created in onCreateView. onCreateOptionsMenu reads its count, so the menu must be built
     * after the view exists.
     */
    ContributorAdapter adapter;
    /**
     * Contributor already hidden from the list but not yet removed from the section, or null when
     * nothing is waiting. The confirm action sets it, and undo or commitPendingRemoval clears it.
     */
    Commentary pendingCommentary;
    /**
     * True only when the current user owns the section. It gates the invite menu item and the
     * long-press removal.
     */
    boolean canEdit;

    /**
     * Stores the id under extra_section_id, the same key that onCreate reads back.
     */
    public static ContributorListFragment newInstance(String sectionId) {
        ContributorListFragment instance = new ContributorListFragment();
        Bundle args = new Bundle();
        args.putString("extra_section_id", sectionId);
        instance.setArguments(args);
        return instance;
    }

    /**
     * The owner row opens the section's profile link and other rows open their first section link.
     * Nothing opens when the commentary is null, when it has no links, or when the fragment has no
     * context.
     */
    void openCommentaryLink(Commentary commentary) {
        if (commentary != null) {
            FeedSectionLink link = null;
            if (commentary.type.equals("owner")) {
                link = section.getMeta().getProfileSectionLink();
            } else if (commentary.sectionLinks != null && !commentary.sectionLinks.isEmpty()) {
                link = commentary.sectionLinks.get(0);
            }
            Context context = getContext();
            if (context != null && link != null) {
                SectionLinkRouter.createFromLink(link).open(context, "contributor_list");
            }
        }
    }

    /**
     * Uses an indefinite duration so the undo choice stays until the snackbar is dismissed. Both
     * dismiss callbacks commit the pending removal, while the undo action first clears
     * pendingCommentary so that any later commit finds nothing to send.
     */
    void showUndoSnackbar() {
        SnackbarManager.show(Snackbar.with(getActivity())
                .duration(Snackbar.SnackbarDuration.LENGTH_INDEFINITE)
                .colorResource(ColorRes.snackbarBackground)
                .text(StringRes.contributorRemoved)
                .textColorResource(ColorRes.snackbarText)
                .textTypeface(FlipboardManager.getInstance().getDefaultTypeface())
                .actionLabel(StringRes.undo)
                .actionColorResource(ColorRes.snackbarUndoAction)
                .actionLabelTypeface(FlipboardManager.getInstance().getDefaultTypeface())
                .actionListener(new ActionClickListener() {
                    @Override
                    public void onActionClicked(Snackbar snackbar) {
                        // Cleared before reloading so that commitPendingRemoval, which runs when
                        // this snackbar goes away, sends no request.
                        pendingCommentary = null;
                        // Rebuilds the rows from the section. Its contributor list still holds the
                        // contributor, because only the adapter's lists dropped it.
                        adapter.loadContributors(section);
                        adapter.notifyDataSetChanged();
                    }
                }).eventListener(new EventListener() {
                    @Override
                    public void onShow(Snackbar snackbar) {
                        // Do nothing
                    }

                    @Override
                    public void onShowByReplace(Snackbar snackbar) {
                        // Do nothing
                    }

                    @Override
                    public void onShown(Snackbar snackbar) {
                        // Do nothing
                    }

                    // Ordinary dismissal and replacement by another snackbar both commit. Repeated
                    // calls are harmless because commitPendingRemoval nulls the field before
                    // sending.
                    @Override
                    public void onDismiss(Snackbar snackbar) {
                        commitPendingRemoval();
                    }

                    @Override
                    public void onDismissByReplace(Snackbar snackbar) {
                        commitPendingRemoval();
                    }

                    @Override
                    public void onDismissed(Snackbar snackbar) {
                        // Do nothing
                    }
                }).attachToAbsListView(listView).swipeToDismiss(false));
    }

    /**
     * Asks for confirmation in a long-duration snackbar, and only the Remove action changes
     * anything. Confirming hides the row locally and then shows the undo snackbar.
     */
    void hideCommentary(final Commentary commentary) {
        SnackbarManager.show(Snackbar.with(getActivity())
                .duration(Snackbar.SnackbarDuration.LENGTH_LONG)
                .colorResource(ColorRes.snackbarBackground)
                .text(StringRes.removeContributorConfirm)
                .textColorResource(ColorRes.snackbarText)
                .textTypeface(FlipboardManager.getInstance().getDefaultTypeface())
                .actionLabel(StringRes.remove)
                .actionColorResource(ColorRes.snackbarRemoveAction)
                .actionLabelTypeface(FlipboardManager.getInstance().getDefaultTypeface())
                .actionListener(new ActionClickListener() {
                    @Override
                    public void onActionClicked(Snackbar snackbar) {
                        pendingCommentary = commentary;
                        adapter.removeContributor(pendingCommentary);
                        adapter.notifyDataSetChanged();
                        showUndoSnackbar();
                    }
                }).attachToAbsListView(listView).swipeToDismiss(false));
    }

    /**
     * Takes the pending contributor and clears the field before the request, so the dismiss events
     * and onPause together send at most one request per removal. On failure it shows an error
     * toast if the host activity is still running, then reloads the rows from the section.
     */
    void commitPendingRemoval() {
        if (pendingCommentary != null) {
            final Commentary toRemove = pendingCommentary;
            pendingCommentary = null;
            section.removeContributor(toRemove, new FlapService.ResponseCallback<Map<String, Object>>() {
                @Override
                public void onSuccess(Map<String, Object> result) {
                    // Do nothing
                }

                @Override
                public void onFailure(String errorMessage) {
                    FlipboardActivity activity = getHostActivity();
                    if (activity != null && activity.isRunning()) {
                        ToastUtil.showError(activity, activity.getString(StringRes.removeContributorError));
                    }
                    // The adapter reload and redraw are posted to the main thread, where list
                    // adapters must be changed.
                    FlipboardManager.getInstance().postOnMainThread(new Runnable() {
                        @Override
                        public void run() {
                            adapter.loadContributors(section);
                            adapter.notifyDataSetChanged();
                        }
                    });
                }
            });
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // onCreateView has already run by now, so the toolbar field is set.
        FlipboardActivity activity = getHostActivity();
        if (activity != null) {
            activity.setToolbar(toolbar);
        }
    }

    @Override public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without this call, onCreateOptionsMenu is never invoked for this fragment.
        setHasOptionsMenu(true);
        String sectionId = getArguments().getString("extra_section_id");
        // Looks the section up on the current user by id, with type "magazine". canEdit checks
        // ownership against that same user.
        section = FlipboardManager.getInstance().getUser().getMagazineSection(sectionId, "magazine", null, null, null, false);
        canEdit = section.isOwnedBy(FlipboardManager.getInstance().getUser());
    }

    @Override public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Inflates the contributor menu into the fragment's own toolbar, then trims items from the
        // passed menu.
        toolbar.inflateMenu(MenuRes.contributorList);

        if (!canEdit) {
            menu.removeItem(IdRes.actionInvite);
        }

        // The count includes the three fixed rows. For example, 7 contributors give 3 + 7 = 10,
        // which is not below 10, so the search item is kept.
        if (adapter.getCount() < 10) {
            menu.removeItem(IdRes.actionSearch);
        } else {
            final MenuItem searchItem = menu.findItem(IdRes.actionSearch);
            final SearchView searchView = (SearchView) androidx.core.view.MenuItemCompat.getActionView(searchItem);
            searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
                @Override
                public boolean onQueryTextChange(String newText) {
                    // Filters on every keystroke, and an empty query restores every row.
                    adapter.getFilter().filter(newText);
                    return true;
                }

                @Override
                public boolean onQueryTextSubmit(String query) {
                    // Returning false leaves the submit to the SearchView's default handling.
                    return false;
                }
            });
            searchView.setOnQueryTextFocusChangeListener(new View.OnFocusChangeListener() {
                @Override
                public void onFocusChange(View view, boolean hasFocus) {
                    // Losing focus collapses the search and empties the query, which sends an
                    // empty string through onQueryTextChange and resets the filter.
                    if (!hasFocus) {
                        androidx.core.view.MenuItemCompat.collapseActionView(searchItem);
                        searchView.setQuery("", false);
                    }
                }
            });
        }

        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(LayoutRes.contributorListFragment, container, false);
        toolbar = (FLToolbar) view.findViewById(IdRes.toolbar);
        listView = (ListView) view.findViewById(IdRes.contributorList);

        toolbar.setTitle(StringRes.contributors);

        // Filled before it is attached, so the first layout already shows the header and owner
        // rows without a notify.
        adapter = new ContributorAdapter();
        adapter.loadContributors(section);
        listView.setAdapter(adapter);
        if (section.getContributors() == null) {
            // opened before anything loaded the magazine's contributors: the list shows them once they are read
            Section.Companion.getSectionEventsBus().events().filter(e -> e instanceof Section.SectionEvent.Refreshed && e.getSection() == section).take(1)
                    .subscribe(e -> { adapter.loadContributors(section); adapter.notifyDataSetChanged(); });
            // Requested after subscribing, so a refresh that arrives quickly is not missed.
            // take(1) ends the subscription after the first matching refresh.
            section.loadContributors();
        }
        return view;
    }

    @Override public boolean onOptionsItemSelected(MenuItem item) {
        FlipboardActivity activity = getHostActivity();
        // The invite item opens the invite dialog for this section. Every item still falls through
        // to super, which supplies the return value.
        if (activity != null && item.getItemId() == IdRes.actionInvite) {
            GroupMagazineInvites.INSTANCE.showInviteDialog(activity, section);
        }
        return super.onOptionsItemSelected(item);
    }

    @Override public void onPause() {
        super.onPause();
        // Leaving the screen commits any removal that is still waiting on the undo snackbar.
        commitPendingRemoval();
    }

    /**
     * allCommentaries holds every row and visibleCommentaries holds the shown subset, which is
     * what positions, view types and clicks all index. Rows are Commentary objects: type "header"
     * marks a section title and type "owner" marks the section's author.
     */
    class ContributorAdapter extends BaseAdapter implements Filterable {
        final List<Commentary> allCommentaries = new ArrayList<>();
        final List<Commentary> visibleCommentaries = new ArrayList<>();

        /**
         * Rebuilds both lists in the order owner header, owner, count header, then each
         * contributor, which drops any active filter. It does not notify, so callers that have
         * already attached the adapter must call notifyDataSetChanged.
         */
        public void loadContributors(Section section) {
            List<Commentary> contributors = section.getContributors();
            visibleCommentaries.clear();
            allCommentaries.clear();

            Commentary admin = new Commentary();
            admin.type = "header";
            admin.authorDisplayName = FlipboardManager.getInstance().getAppContext().getString(StringRes.ownerHeader);
            allCommentaries.add(admin);

            Commentary owner = new Commentary();
            owner.type = "owner";
            owner.authorDisplayName = section.getAuthorDisplayName();
            FeedItem ownerItem = section.getAuthorItem();
            // Without an author item, the owner row has a name but no image or username.
            if (ownerItem != null) {
                owner.authorImage = ownerItem.getPrimaryItem().authorImage;
                owner.authorUsername = ownerItem.getPrimaryItem().authorUsername;
            }
            allCommentaries.add(owner);

            Commentary contributorsHeader = new Commentary();
            contributorsHeader.type = "header";
            int size = contributors != null ? contributors.size() : 0;
            // With contributors unloaded, size is 0 and the count format shows 0. Exactly 1 uses
            // the singular header, and 2 or more use the count format.
            if (size == 1) {
                contributorsHeader.authorDisplayName = FlipboardManager.getInstance().getAppContext().getString(StringRes.oneContributorHeader);
            } else {
                contributorsHeader.authorDisplayName = StringFormatter.format(FlipboardManager.getInstance().getAppContext().getString(StringRes.contributorCountFormat), size);
            }
            allCommentaries.add(contributorsHeader);
            if (contributors != null) {
                allCommentaries.addAll(contributors);
            }

            visibleCommentaries.addAll(allCommentaries);
        }

        public void removeContributor(Commentary toRemove) {
            // Removes the contributor from both lists, so it stays hidden after the filter changes
            // or is cleared.
            visibleCommentaries.remove(toRemove);
            allCommentaries.remove(toRemove);
        }

        @Override
        public Commentary getItem(int position) {
            return visibleCommentaries.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Positions serve as ids, so ids shift whenever rows are removed or filtered.
            return position;
        }

        @Override
        public int getItemViewType(int position) {
            // Type 1 uses the header layout and type 0 the contributor row. getViewTypeCount must
            // stay at 2 to match.
            return "header".equals(getItem(position).type) ? 1 : 0;
        }

        @Override
        public int getViewTypeCount() {
            return 2;
        }

        @Override
        public boolean isEnabled(int position) {
            // Header rows can't be clicked or selected.
            return !"header".equals(getItem(position).type);
        }

        @Override
        public int getCount() {
            return visibleCommentaries.size();
        }

        @Override
        public Filter getFilter() {
            // Returns a new Filter on each call, and each one reads and writes the adapter's lists
            // directly. Per android.widget.Filter, performFiltering runs on a worker thread and
            // publishResults runs on the main thread.
            return new Filter() {

                private List<Commentary> filterCommentaries(CharSequence constraint) {
                    if (constraint.length() == 0) {
                        // An empty query returns allCommentaries itself, which publishResults
                        // copies into the separate visible list.
                        return allCommentaries;
                    } else {
                        List<Commentary> filteredList = new ArrayList<>();
                        // Header rows are matched too, so a header whose text contains the query
                        // stays visible. For example, "ann" matches "Joanna".
                        String query = constraint.toString().toLowerCase();
                        for (Commentary contributor : allCommentaries) {
                            // Case-insensitive match on the display name
                            if (contributor.authorDisplayName.toLowerCase().contains(query)) {
                                filteredList.add(contributor);
                            }
                        }
                        return filteredList;
                    }
                }

                @Override
                protected FilterResults performFiltering(CharSequence constraint) {
                    List<Commentary> filteredList = filterCommentaries(constraint);

                    FilterResults filterResults = new FilterResults();
                    filterResults.values = filteredList;
                    filterResults.count = filteredList.size();
                    return filterResults;
                }

                @Override
                protected void publishResults(CharSequence constraint, FilterResults results) {
                    // Clearing the visible list never empties allCommentaries, because the two are
                    // separate list objects.
                    visibleCommentaries.clear();
                    //noinspection unchecked
                    visibleCommentaries.addAll((List<Commentary>) results.values);
                    notifyDataSetChanged();
                }
            };
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            Commentary commentary = getItem(position);
            // ListView only passes back a convertView of the same view type, so the tag always
            // holds the matching holder class.
            if (getItemViewType(position) == 0) {
                CommentaryViewHolder holder;
                if (convertView == null) {
                    convertView = View.inflate(parent.getContext(), LayoutRes.contributorRow, null);
                    holder = new CommentaryViewHolder(convertView);
                    convertView.setTag(holder);

                } else {
                    holder = (CommentaryViewHolder) convertView.getTag();
                }
                holder.bind(commentary);

            } else {
                HeaderViewHolder holder;
                if (convertView == null) {
                    convertView = View.inflate(parent.getContext(), LayoutRes.headerRow, null);
                    holder = new HeaderViewHolder(convertView);
                    convertView.setTag(holder);

                } else {
                    holder = (HeaderViewHolder) convertView.getTag();
                }
                holder.titleView.setText(commentary.authorDisplayName);
            }
            return convertView;
        }

        /**
         * Holder for owner and contributor rows: a tap opens the row's link, and a long press
         * starts removal for editors. bind replaces the stored commentary each time, so the
         * listeners attached once in the constructor act on the row's current item.
         */
        class CommentaryViewHolder implements View.OnClickListener, View.OnLongClickListener {
            FLTextView titleView;
            FLTextView subtitleView;
            FLMediaView avatarView;
            FollowButton followButton;

            private Commentary commentary;

            CommentaryViewHolder(View view) {
                titleView = (FLTextView) view.findViewById(IdRes.title);
                subtitleView = (FLTextView) view.findViewById(IdRes.subtitle);
                avatarView = (FLMediaView) view.findViewById(IdRes.avatar);
                followButton = (FollowButton) view.findViewById(IdRes.followButton);

                view.setBackgroundResource(DrawableResourceIds.rowBackground);
                view.setOnClickListener(this);
                view.setOnLongClickListener(this);

                // Forces the avatar into a square whose side is the avatarSize dimension in
                // pixels.
                int size = FlipboardManager.getInstance().getAppResources().getDimensionPixelSize(DimenRes.avatarSize);
                ViewGroup.LayoutParams params = avatarView.getLayoutParams();
                params.width = size;
                params.height = size;
                avatarView.setVisibility(View.VISIBLE);

                followButton.setInverted(false);
                followButton.setFrom("magazine_contributors");
            }

            void bind(Commentary commentary) {
                this.commentary = commentary;
                titleView.setText(commentary.authorDisplayName);
                subtitleView.setText(commentary.authorUsername);
                avatarView.clear();

                ImageManager.with(getContext()).placeholder(DrawableResourceIds.avatar_placeholder).load(commentary.authorImage).into(avatarView);

                // The follow button is hidden for read-only users and for rows without a section
                // link. Otherwise it follows the section for the first link, with this magazine's
                // feed id.
                if (FlipboardManager.getInstance().getUser().isReadOnly() || commentary.sectionLinks == null || commentary.sectionLinks.isEmpty()) {
                    followButton.setVisibility(View.GONE);
                } else {
                    followButton.setSection(FlipboardManager.getInstance().getUser().sectionFor(commentary.sectionLinks.get(0)));
                    followButton.setFeedId(section.getFeedId());
                    followButton.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void onClick(View v) {
                openCommentaryLink(commentary);
            }

            @Override
            public boolean onLongClick(View v) {
                // Returning false for non-editors and for the owner row leaves the long press
                // unhandled. Returning true consumes it once the remove prompt is shown.
                if (!canEdit) {
                    return false;
                }
                if ("owner".equals(commentary.type)) {
                    return false;
                }
                hideCommentary(commentary);
                return true;
            }
        }

        /**
         * Holds only the title view, whose text getView sets on each bind.
         */
        class HeaderViewHolder {
            FLTextView titleView;
            HeaderViewHolder(View view) {
                titleView = (FLTextView) view.findViewById(IdRes.headerTitle);
            }
        }
    }
}
