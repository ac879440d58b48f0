/*
 * Callbacks through which the message list tells its attached view what changed.
 */
package chat;

interface MessageListView {
	void hideReadIndicator();

	void showReadIndicator();

	void onLoadComplete();

	void onItemsChanged(int start, int count);

	void onItemsInserted(int start, int count);

	void onDataSetChanged();
}
