package app.chat;

import androidx.fragment.app.Fragment;

/** The base of the support screens' fragments: the title they put in the host's toolbar, and whether back dismisses them. */
public abstract class FaqBaseMessage extends Fragment {
    public abstract boolean isDismissible();

    protected void setToolbarTitle(String title) {
        requireActivity().setTitle(title);
    }
}
