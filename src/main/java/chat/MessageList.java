/*
 * Maintains the ordered list of chat items a view shows: visible messages interleaved with
 * generated date headers, timestamps and sender headers, each carrying grouping flags. Batches are
 * filtered, sorted by meta position then timestamp, have runs of MessageGroup merged, and get
 * separators built between neighbours. Later appends, prepends, updates and removals run as
 * dispatcher tasks. Each one changes the list, tidies timestamps with collapseAround, recomputes
 * flags with updateGroups and tells the attached MessageListView what changed. Meta from
 * updateMeta drives ordering, hidden entries, sender names and unread bars, and loadMessages
 * creates the list the other methods use.
 */
package chat;

import util.CollectionUtils;
import util.Pair2;
import util.StringUtils;
import dispatch.Task2;
import dispatch.TaskDispatcher;
import app.AppContext;
import format.DateFormatter;
import meta.MessageMeta;
import messages.ChatMessage;
import messages.DateHeader;
import messages.MessageFlags;
import messages.MessageGroup;
import messages.ScreenshotMessage;
import messages.SystemMessage;
import messages.TimestampHeader;
import messages.TimestampMessage;
import messages.UserMessage;
import messages.DeliveryStatus;
import messages.MessageType;
import conversation.ReceiptState;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class MessageList {
	protected final AppContext context;
	protected final TaskDispatcher dispatcher;
	MessageListView listView;
	/**
	 * The live item list, null until loadMessages assigns it; posted tasks mutate it in place.
	 */
	List<ChatMessage> messages;
	/**
	 * Meta by message id, read by the comparator, the separator builders and receipt lookups;
	 * updateMeta replaces it wholesale.
	 */
	private Map<Long, MessageMeta> messageMeta = new ConcurrentHashMap<Long, MessageMeta>();
	/**
	 * Added to epoch millis before day and minute bucketing; read once from the session at
	 * construction.
	 */
	private long timeOffset;

	public MessageList(AppContext context, TaskDispatcher dispatcher) {
		this.context = context;
		this.dispatcher = dispatcher;
		this.timeOffset = context.getSession().getTimeOffset();
	}

	/**
	 * Orders by meta position, then by timestamp when positions are equal. If either message has
	 * no meta the pair compares equal, and since Collections.sort is stable such pairs keep their
	 * input order.
	 */
	private Comparator<ChatMessage> chronologicalComparator() {
		return new Comparator<ChatMessage>() {
			@Override
			public int compare(ChatMessage lhs, ChatMessage rhs) {
				MessageMeta lhsMeta = getMeta(lhs.id);
				MessageMeta rhsMeta = getMeta(rhs.id);

				if (lhsMeta != null && rhsMeta != null) {
					Integer lhsPosition = lhsMeta.position;
					Integer rhsPosition = rhsMeta.position;

					if (lhsPosition < rhsPosition) return -1;
					if (lhsPosition > rhsPosition) return 1;

					//Equal positions fall back to timestamp order
					long lhsTimeStamp = lhs.timestamp();
					long rhsTimeStamp = rhs.timestamp();

					if (lhsTimeStamp > rhsTimeStamp) return 1;
					if (lhsTimeStamp < rhsTimeStamp) return -1;
				}
				return 0;
			}
		};
	}

	/**
	 * Merges each run of consecutive MessageGroup items into the run's last item, whose count
	 * becomes the run length; other items pass through unchanged. Example: [A, G1, G2, B] becomes
	 * [A, G2 with count 2, B].
	 */
	private synchronized List<ChatMessage> groupConsecutiveMessages(List<ChatMessage> input) {
		List<ChatMessage> output = new ArrayList<ChatMessage>();
		if (CollectionUtils.isEmpty(input)) return output;
		MessageGroup group = null;
		int count = 0;

		for (ChatMessage item : input) {
			if (item instanceof MessageGroup) {
				count++;
				group = (MessageGroup) item;
			} else {
				if (group != null) {
					group.count = count;
					output.add(group);
					group = null;
					count = 0;
				}
				output.add(item);
			}
		}

		if (group != null) {
			group.count = count;
			output.add(group);
		}
		return output;
	}

	/**
	 * Emits each message preceded by the separators buildBetween yields for it and its
	 * predecessor. Only the first message can get prependDate, and only when not prepending and
	 * there is no earlier item to compare with.
	 */
	private synchronized List<ChatMessage> buildWithSeparators(List<ChatMessage> list,
															   ChatMessage prev, boolean prepending) {
		List<ChatMessage> combined = new ArrayList<ChatMessage>();
		boolean showInfo = dispatcher.settings().getBoolean("showConversationInfoScreen");
		boolean prependDate = !prepending && prev == null;

		for (ChatMessage message : list) {
			combined.addAll(buildBetween(prev, message, prependDate, showInfo));
			combined.add(message);
			prev = message;
			prependDate = false;
		}
		return combined;
	}

	/**
	 * Appends a date header and a timestamp, both dated from the newest meta, when that meta's id
	 * is not the last list item's id. The header gets an unread bar when the last item's meta is
	 * not hidden and its receipt state is REJECTED.
	 */
	private void appendDateHeaders(List<MessageMeta> metas) {
		if (CollectionUtils.isEmpty(messages) || CollectionUtils.isEmpty(metas)) return;
		ChatMessage lastMessage = messages.get(messages.size() - 1);
		Long lastMessageId = lastMessage.id;
		MessageMeta lastMeta = metas.get(metas.size() - 1);

		if (!Long.valueOf(lastMeta.id).equals(lastMessageId)) {
			MessageMeta previousMeta = getMeta(lastMessage.id);
			//Hidden entries never get an unread bar
			boolean userEvent = previousMeta != null && previousMeta.hidden;
			boolean addUnreadBar = !userEvent &&
					(getReceiptState(lastMessage) == ReceiptState.REJECTED);

			Date date = new Date(lastMeta.timestamp);
			DateHeader header = createDateHeader(date, addUnreadBar);
			TimestampMessage timestamp = createTimestamp(date, false, lastMeta.id);
			messages.add(header);
			messages.add(timestamp);
		}
	}

	private ChatMessage getMessageAt(int index) {
		if (index >= 0 && index < messages.size()) {
			return messages.get(index);
		} else {
			return null;
		}
	}

	private void addAllSorted(List<ChatMessage> list) {
		for (ChatMessage msg : list) {
			insertSorted(msg);
		}
		// One full refresh after all insertions, since insertSorted sends none.
		notifyDataSetChanged();
	}

	private boolean isFlagged(ChatMessage message) {
		return message.flagged;
	}

	/**
	 * Buckets both instants into offset-adjusted days of 86,400,000 ms. Example with offset 0:
	 * 86,399,999 is day 0 and 86,400,000 is day 1, so they differ.
	 */
	private boolean isDifferentDay(long first, long second) {
		return (first + timeOffset) / 86400000L
				!= (second + timeOffset) / 86400000L;
	}

	/**
	 * Null on either side counts as the same id, so no id-based separator is produced at list
	 * edges.
	 */
	private boolean hasDifferentId(ChatMessage msg1, ChatMessage msg2) {
		if (msg1 == null || msg2 == null) {
			return false;
		}
		return !msg1.id.equals(msg2.id);
	}

	private boolean isDifferentDayMessages(ChatMessage msg1, ChatMessage msg2) {
		if (msg1 == null || msg2 == null) {
			return false;
		}
		return isDifferentDay(msg1.timestamp(), msg2.timestamp());
	}

	/**
	 * Same bucketing per 60,000 ms minute: with offset 0, 59,999 and 60,000 fall in different
	 * minutes.
	 */
	private boolean isDifferentMinute(long first, long second) {
		return (first + timeOffset) / 60000L
				!= (second + timeOffset) / 60000L;
	}

	private boolean isTimestamp(ChatMessage message) {
		return message instanceof TimestampMessage;
	}

	private boolean isSystemMessage(ChatMessage message) {
		return message instanceof SystemMessage;
	}

	private boolean isRegularMessage(ChatMessage message) {
		return !isFlagged(message) && !isSystemMessage(message);
	}

	/**
	 * Only user text, text-response and option-response items and screenshots can count, and only
	 * when their status is SENT.
	 */
	private boolean isSentByUser(ChatMessage message) {
		if (message == null) {
			return false;
		}

		MessageType type = message.type;

		boolean isSentByUser;
		if (type == MessageType.USER_TEXT || type == MessageType.USER_RESP_FOR_TEXT_INPUT ||
				type == MessageType.USER_RESP_FOR_OPTION_INPUT) {
			isSentByUser = ((UserMessage) message).status() == DeliveryStatus.SENT;
		} else if (type == MessageType.SCREENSHOT) {
			isSentByUser = ((ScreenshotMessage) message).status == DeliveryStatus.SENT;
		} else {
			isSentByUser = false;
		}
		return isSentByUser;
	}

	/**
	 * Shows the read indicator when any item of the given batch is flagged and hides it otherwise;
	 * does nothing without a view.
	 */
	private void refreshReadState(final List<ChatMessage> messages) {
		final boolean showReadBar = containsRead(messages);

		if (listView != null) {
			if (showReadBar) {
				listView.showReadIndicator();
			} else {
				listView.hideReadIndicator();
			}
		}
	}

	private boolean containsRead(List<ChatMessage> messages) {
		for (ChatMessage msg : messages) {
			if (isFlagged(msg)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Null input yields an empty list; the result is a new list the caller may sort or extend.
	 */
	private synchronized List<ChatMessage> filterVisible(
			Collection<? extends ChatMessage> messages) {
		List<ChatMessage> output = new ArrayList<ChatMessage>();
		if (messages == null) {
			return output;
		}

		for (ChatMessage message : messages) {
			if (message.isVisible()) {
				output.add(message);
			}
		}
		return output;
	}

	/**
	 * Recursive binary search over messages[prev..next], inclusive, with prev <= next, by
	 * timestamp; equal timestamps go after existing ones. Example with timestamps [10, 20, 30],
	 * inserting 25: midpoint 1 (20) is not later, so the search moves to (1, 2). There 25 falls
	 * between 20 and 30, giving index 2.
	 */
	private int findInsertIndex(long timestamp, int prev, int next) {
		int halfDiff = (next - prev) / 2;
		int nextIndex = prev + halfDiff;
		int result;

		// Range of one or two items: place before prev, after next, or between them.
		if (prev == nextIndex) {
			long prevTimestamp = messages.get(prev).timestamp();
			long nextTimestamp = messages.get(next).timestamp();

			if (timestamp < prevTimestamp) {
				result = prev;
			} else if (timestamp >= nextTimestamp) {
				result = next + 1;
			} else {
				result = next;
			}
		} else {
			long nextTimestamp = messages.get(nextIndex).timestamp();
			if (nextTimestamp <= timestamp) {
				//The midpoint is not later than the insert time, so search the upper half
				result = findInsertIndex(timestamp, nextIndex, next);
			} else {
				//Otherwise search the lower half
				result = findInsertIndex(timestamp, prev, nextIndex);
			}
		}
		return result;
	}

	/**
	 * An empty list inserts at 0; otherwise the search result is clamped to [0, size] so List.add
	 * accepts it.
	 */
	private int findIndexFor(ChatMessage message) {
		int adapterLength = messages.size();

		if (adapterLength == 0) {
			return 0;
		} else {
			int lastIndex = adapterLength - 1;

			int result = findInsertIndex(message.timestamp(), 0, lastIndex);
			if (result < 0) result = 0;
			else if (result > adapterLength) result = adapterLength;

			return result;
		}
	}

	/**
	 * The stored millis come from parsing the formatted text back through dayEndMillis, not from
	 * date itself.
	 */
	private DateHeader createDateHeader(Date date, boolean addUnreadBar) {
		Date replicatedDate = new Date(date.getTime());
		String dateString = DateFormatter.formatter.format(replicatedDate);
		DateHeader dateHeader = new DateHeader(dateString, dayEndMillis(dateString), addUnreadBar);
		dateHeader.attach(dispatcher, context);
		return dateHeader;
	}

	/**
	 * Same derivation as createDateHeader, plus the id of the message it precedes.
	 */
	private TimestampMessage createTimestamp(Date date, boolean addUnreadBar, Long id) {
		Date replicatedDate = new Date(date.getTime());
		String dateString = DateFormatter.formatter.format(replicatedDate);
		TimestampMessage timestamp = new TimestampMessage(dateString, dayEndMillis(dateString),
				addUnreadBar);
		timestamp.attach(dispatcher, context);
		timestamp.id = id;
		return timestamp;
	}

	private TimestampHeader createContinuationHeader(String senderName, Date date,
													 boolean addUnreadBar, Long id) {
		Date replicatedDate = new Date(date.getTime());
		String dateString = DateFormatter.formatter.format(replicatedDate);
		TimestampHeader timestamp = new TimestampHeader(senderName, dateString,
				dayEndMillis(dateString), addUnreadBar);
		timestamp.attach(dispatcher, context);
		timestamp.id = id;
		return timestamp;
	}

	private Date toDate(ChatMessage message) {
		return new Date(message.timestamp());
	}

	//One millisecond before the parsed date
	private long dayEndMillis(String date) {
		return DateFormatter.parseMillis(date) - 1;
	}

	/**
	 * UNKNOWN when the message or its meta is missing, otherwise the meta's stored state.
	 */
	private ReceiptState getReceiptState(ChatMessage message) {
		if (message == null) {
			return ReceiptState.UNKNOWN;
		} else {
			MessageMeta meta = getMeta(message.id);
			if (meta == null) {
				return ReceiptState.UNKNOWN;
			} else {
				return meta.receiptState;
			}
		}
	}

	/**
	 * Separates two items with different ids by a header dated at match. The unread bar depends on
	 * prev: its meta must not be hidden and its receipt must be REJECTED. Null on either side, or
	 * equal ids, yields null.
	 */
	private DateHeader createDateHeaderBetween(ChatMessage prev, ChatMessage match) {
		if (prev == null || match == null) {
			return null;
		} else if (hasDifferentId(prev, match)) {

			MessageMeta meta = getMeta(prev.id);
			boolean userEvent = meta != null && meta.hidden;
			boolean addUnreadBar = !userEvent && (getReceiptState(prev) == ReceiptState.REJECTED);

			DateHeader output = createDateHeader(toDate(match), addUnreadBar);
			output.id = match.id;
			return output;
		}
		return null;
	}

	/**
	 * Returns the separators to place directly before match, in order. First comes an optional
	 * date header. Then, for a match that is not hidden, either an optional sender header plus a
	 * timestamp (ids differ or prependDate), or a lone timestamp when prev and match share an id
	 * but fall on different days.
	 */
	private List<SystemMessage> buildBetween(ChatMessage prev, ChatMessage match,
											 boolean prependDate, boolean showInfo) {
		if (match == null) {
			return new ArrayList<SystemMessage>();
		}

		List<SystemMessage> output = new ArrayList<SystemMessage>();

		DateHeader header = createDateHeaderBetween(prev, match);
		if (header != null) {
			output.add(header);
		}

		boolean isDifferentId = hasDifferentId(prev, match);
		Date date = toDate(match);
		MessageMeta meta = getMeta(match.id);

		//Hidden entries get no headers
		boolean userEvent = meta != null && meta.hidden;

		// Only the timestamp entries are skipped for hidden matches; a date header added above
		// stays.
		if (!userEvent) {
			if (isDifferentId || prependDate) {
				// The unread bar goes on the first entry emitted: the sender header if present,
				// else the timestamp.
				boolean addUnreadBar = prependDate;

				// A sender header needs meta, showInfo, a name not marked hidden and a non-empty
				// sender name.
				if (meta != null && showInfo && meta.nameHidden == false
						&& !StringUtils.isEmpty(meta.senderName)) {
					TimestampHeader timestampHeader = createContinuationHeader(meta.senderName,
							date, addUnreadBar, match.id);
					timestampHeader.id = match.id;
					output.add(timestampHeader);

					//Do not add unread bar to this message if it is an info header
					addUnreadBar = false;
				}

				TimestampMessage timestamp = createTimestamp(date, addUnreadBar, match.id);
				timestamp.id = match.id;
				output.add(timestamp);
			} else if (isDifferentDayMessages(prev, match) && !isTimestamp(match)) {
				TimestampMessage timestamp = createTimestamp(date, prependDate, match.id);
				timestamp.id = match.id;
				output.add(timestamp);
			}
		}
		return output;
	}

	/**
	 * Two items share a group only if msg2 has receipt text, both are regular or both are flagged,
	 * and they fall in the same offset-adjusted minute. Regular ones must also both be SENT by the
	 * user. Flagged ones compare sender ids when both are non-empty, otherwise texts, with null
	 * matching null.
	 */
	private boolean isSameGroup(ChatMessage msg1, ChatMessage msg2) {
		if (msg1 == null || msg2 == null) {
			return false;
		}
		if (StringUtils.isEmpty(msg2.receiptText)) return false;
		if ((isRegularMessage(msg1) && isRegularMessage(msg2))
				|| (isFlagged(msg1) && isFlagged(msg2))) {
			if (isDifferentMinute(msg1.timestamp(), msg2.timestamp())) {
				return false;
			} else if (isRegularMessage(msg1)) {
				return isSentByUser(msg1) && isSentByUser(msg2);
			} else {
				//Flagged messages match by sender id, else by text
				String name1 = msg1.text();
				String name2 = msg2.text();
				String id1 = msg1.sender.id;
				String id2 = msg2.sender.id;
				if (!(StringUtils.isEmpty(id1) || StringUtils.isEmpty(id2))) {
					return id1.equals(id2);
				} else if (name1 == null) {
					return name2 == null;
				} else {
					return name1.equals(name2);
				}
			}
		} else {
			return false;
		}
	}

	/**
	 * Returns the live list, not a copy; snapshot gives a copy.
	 */
	public List<ChatMessage> getMessages() {
		return messages;
	}

	/**
	 * Meta is stored first because sorting and separator building read it. showInfo is passed in
	 * buildWithSeparators' prepending position, so the first item gets prependDate only when
	 * showInfo is false. No view callbacks fire here, since the view is attached last.
	 */
	public void loadMessages(List<MessageMeta> metas, List<ChatMessage> messages,
							 boolean showInfo, MessageListView listView) {
		updateMeta(metas);
		List<ChatMessage> grouped = groupConsecutiveMessages(filterAndSort(messages));
		this.messages = buildWithSeparators(grouped, null, showInfo);
		appendDateHeaders(metas);
		updateGroups(this.messages, 0, this.messages.size() - 1);
		this.listView = listView;
	}

	/**
	 * Null and invisible messages are ignored. A message already in the list (by equals) is
	 * refreshed or repositioned in place; a new one is inserted by timestamp. In both cases the
	 * view then receives onLoadComplete.
	 */
	public void updateMessage(final ChatMessage message) {
		if (message == null || !message.isVisible()) {
			return;
		}
		dispatcher.post(new Task2() {
			@Override
			public void run() {
				if (messages.contains(message)) {
					updateInPlace(message);
				} else {
					insertSorted(message);
					refreshReadState(new ArrayList<ChatMessage>(
							Collections.singletonList(message)));
					notifyDataSetChanged();
				}
				notifyLoadComplete();
			}
		});
	}

	public ChatMessage getLastMessage() {
		int size = messages.size();
		return size > 0 ? messages.get(size - 1) : null;
	}

	/**
	 * Places the message by timestamp and tidies the timestamps next to it; it sends no view
	 * notification, so callers must.
	 */
	void insertSorted(ChatMessage message) {
		int index = findIndexFor(message);
		messages.add(index, message);
		collapseAround(index);

		//collapseAround() does not update groups, so updateGroups around this item
		updateGroups(messages, index - 1, index + 1);
	}

	/**
	 * Index 0 always starts a group and negative indexes never do; otherwise the result depends on
	 * isSameGroup with the previous item.
	 */
	boolean isGroupStart(int index) {
		if (index < 0) {
			return false;
		} else if (index == 0) {
			return true;
		} else {
			ChatMessage matchingMessage = messages.get(index);
			return !isSameGroup(messages.get(index - 1), matchingMessage);
		}
	}

	/**
	 * Out-of-range indexes count as in order; otherwise the item must be no earlier than its
	 * predecessor and no later than its successor.
	 */
	boolean isInOrder(int index) {
		ChatMessage message = getMessageAt(index);
		if (message == null) {
			return true;
		} else {
			ChatMessage prev = getMessageAt(index - 1);
			if (prev != null && message.timestamp() < prev.timestamp()) {
				return false;
			}
			ChatMessage next = getMessageAt(index + 1);
			if (next != null && message.timestamp() > next.timestamp()) {
				return false;
			}
			return true;
		}
	}

	/**
	 * Converts an inclusive pair to a start and a count; e.g. (3, 5) gives onItemsChanged(3, 3).
	 * Ranges starting at 0, empty ranges and ranges reaching past the end are not reported.
	 */
	void notifyRangeChanged(Pair2<Integer, Integer> range) {
		if (range == null) return;
		int position = range.first;
		int count = range.second - position + 1;

		if (listView != null && position > 0 && count > 0
				&& range.second < messages.size()) {
			listView.onItemsChanged(position, count);
		}
	}

	void notifyDataSetChanged() {
		if (listView != null) {
			listView.onDataSetChanged();
		}
	}

	void notifyLoadComplete() {
		if (listView != null) {
			listView.onLoadComplete();
		}
	}

	/**
	 * Empty input only posts a leading header, and only when showInfo is false. Otherwise the
	 * batch is filtered, sorted, grouped and given separators and flags. prependMessages then puts
	 * it ahead of the current list rather than in its place; showInfo again fills the prepending
	 * parameter.
	 */
	public void replaceMessages(List<ChatMessage> incoming, final boolean showInfo) {
		if (CollectionUtils.isEmpty(incoming)) {
			if (showInfo == false) {
				prependHeaderIfNeeded();
			}
			return;
		}

		List<ChatMessage> list = filterVisible(incoming);

		Collections.sort(list, chronologicalComparator());
		final List<ChatMessage> grouped = groupConsecutiveMessages(list);

		List<ChatMessage> combined = buildWithSeparators(grouped, null, showInfo);
		updateGroups(combined, 0, combined.size() - 1);
		prependMessages(combined);
	}

	/**
	 * The task adds separators between the batch's last item and the current first item to
	 * newMessages itself, so the caller's list is changed. It then tidies and regroups around the
	 * seam, sending a full refresh if collapseAround changed the list, else the changed range.
	 */
	void prependMessages(final List<ChatMessage> newMessages) {
		if (CollectionUtils.isEmpty(newMessages)) {
			return;
		}

		dispatcher.post(new Task2() {
			@Override
			public void run() {
				ChatMessage last = newMessages.get(newMessages.size() - 1);
				ChatMessage first = CollectionUtils.isEmpty(messages) ? null : messages.get(0);

				boolean showInfo = dispatcher.settings().getBoolean("showConversationInfoScreen");
				// With an empty list, first is null and buildBetween returns no separators.
				List<SystemMessage> headers = buildBetween(last, first, false, showInfo);
				newMessages.addAll(headers);
				int newDataSize = newMessages.size();
				messages.addAll(0, newMessages);

				if (listView != null) {
					listView.onItemsInserted(0, newDataSize);
				}

				// newDataSize - 1 is the last inserted item, at the seam with the old first item.
				boolean requestDownload = collapseAround(newDataSize - 1);

				Pair2<Integer, Integer> range = updateGroups(messages, newDataSize - 1,
						newDataSize + 1);

				if (requestDownload) {
					notifyDataSetChanged();
				} else {
					notifyRangeChanged(range);
				}
			}
		});
	}

	/**
	 * Collections.sort is stable, so items the comparator treats as equal keep their incoming
	 * order.
	 */
	protected List<ChatMessage> filterAndSort(Collection<? extends ChatMessage> input) {
		List<ChatMessage> list = filterVisible(input);
		Collections.sort(list, chronologicalComparator());
		return list;
	}

	/**
	 * Invisible items are dropped up front since they are never in the list. Items not found are
	 * skipped, and the view hears of changes only if at least one item was removed.
	 */
	public void removeMessages(final List<ChatMessage> input) {
		final List<ChatMessage> visible = filterVisible(input);
		if (CollectionUtils.isEmpty(visible)) {
			return;
		}

		dispatcher.post(new Task2() {
			@Override
			public void run() {
				boolean requestDownload = false;

				for (ChatMessage message : visible) {
					int position = messages.indexOf(message);
					if (position == -1) continue;

					messages.remove(position);
					// Checks the item now before the gap, removing it if it is a timestamp
					// followed by another timestamp or by nothing.
					collapseAround(position - 1);
					updateGroups(messages, position - 1, position + 1);
					requestDownload = true;
				}

				if (requestDownload) {
					notifyDataSetChanged();
					notifyLoadComplete();
				}
			}
		});
	}

	public void detachListView() {
		listView = null;
	}

	/**
	 * If the batch's first item is older than the current last item, each item is inserted by
	 * timestamp and a full refresh follows; otherwise the batch is appended in one go. Example:
	 * last item at 100 and batch starting at 90 take the sorted path.
	 */
	public void appendNewMessages(Collection<? extends ChatMessage> values) {
		final List<ChatMessage> list = filterAndSort(values);

		if (list.size() > 0) {
			dispatcher.post(new Task2() {
				@Override
				public void run() {
					ChatMessage message = getMessageAt(messages.size() - 1);

					if (message != null && message.timestamp() > list.get(0).timestamp()) {
						addAllSorted(list);
					} else {
						appendMessages(list);
					}
					refreshReadState(list);
					notifyLoadComplete();
				}
			});
		}
	}

	/**
	 * An empty or null list leaves the current map untouched; otherwise the map is cleared and
	 * refilled, and a later duplicate id overwrites an earlier one.
	 */
	public synchronized void updateMeta(List<MessageMeta> metas) {
		if (CollectionUtils.isEmpty(metas)) return;
		messageMeta.clear();

		for (MessageMeta meta : metas) {
			messageMeta.put(meta.id, meta);
		}
	}

	public synchronized MessageMeta getMeta(long id) {
		return messageMeta.get(id);
	}

	/**
	 * If the item still sits between its neighbours by timestamp, only its surroundings are
	 * tidied. The view then gets the span covering the item and the regrouped range. Otherwise the
	 * item is removed, the gap tidied, and the item reinserted by timestamp with a full refresh.
	 */
	void updateInPlace(ChatMessage msg) {
		int position = messages.indexOf(msg);
		if (position == -1) return;

		if (isInOrder(position)) {
			//No need to do an item removal here
			boolean requestDownload = collapseAround(position);
			Pair2<Integer, Integer> range = updateGroups(messages, position - 1, position + 1);

			if (requestDownload) {
				notifyDataSetChanged();
			} else {
				int min = position;
				int max = position;

				if (range != null) {
					min = Math.min(position, range.first);
					max = Math.max(position, range.second);
				}

				if (listView != null && min <= max && max < messages.size()) {
					listView.onItemsChanged(min, max - min + 1);
				}
			}
		} else {
			messages.remove(position);
			collapseAround(position - 1);
			updateGroups(messages, position - 1, position + 1);
			insertSorted(msg);
			notifyDataSetChanged();
		}
	}

	/**
	 * Adds the leading timestamp, and any sender header, that a first real item would get; skipped
	 * when the list is empty or already starts with a SystemMessage.
	 */
	void prependHeaderIfNeeded() {
		dispatcher.post(new Task2() {
			@Override
			public void run() {
				if (messages.size() == 0) return;
				ChatMessage first = messages.get(0);
				if (isSystemMessage(first)) return;

				boolean showInfo = dispatcher.settings().getBoolean("showConversationInfoScreen");
				// A null prev yields no date header, and prependDate true forces a timestamp
				// unless the item is hidden.
				List<SystemMessage> headers = buildBetween(null, first, true, showInfo);
				if (CollectionUtils.isEmpty(headers)) return;

				messages.addAll(0, headers);

				if (listView != null) {
					listView.onItemsInserted(0, headers.size());
				}
			}
		});
	}

	//Drops a trailing timestamp at index and inserts one where the day changes.
	//Returns whether the list was changed.
	boolean collapseAround(int index) {
		// Example: [msg, T, T] at index 1 removes the first T because a timestamp follows it. An
		// out-of-range index reads null and changes nothing.
		ChatMessage match = getMessageAt(index);
		ChatMessage next = getMessageAt(index + 1);

		boolean requestDownload;
		if (isTimestamp(match) && (next == null || isTimestamp(next))) {
			messages.remove(index);
			index--;
			requestDownload = true;
		} else {
			requestDownload = false;
		}

		ChatMessage match2 = getMessageAt(index);
		ChatMessage match1 = getMessageAt(index - 1);

		// A real item on a different day from its predecessor gets a timestamp inserted before it.
		if (match1 != null && match2 != null && !isTimestamp(match2)) {
			if (isDifferentDayMessages(match1, match2)) {
				Date date = new Date(match2.timestamp());
				// Only a message with timestamp -1 gets an unread bar on its inserted timestamp.
				boolean newMessage = match2.timestamp() == -1;
				TimestampMessage dateHeader = createTimestamp(date, newMessage, match2.id);
				messages.add(index, dateHeader);
				requestDownload = true;
			}
		}
		return requestDownload;
	}

	/**
	 * Parses through the given set of messages looking for markers that should be grouped together
	 *
	 * @param messages current set of messages
	 * @param startIndex leftmost index to begin grouping
	 * @param endIndex rightmost index to end grouping
	 * @return	Pair containing [start, end] indexes of markers that changed their grouping (e.g. for display purposes).
	 * 			Returns null if none were changed.
	 */
	synchronized Pair2<Integer, Integer> updateGroups(List<ChatMessage> messages, int startIndex,
													  int endIndex) {
		// Clamps the window to the list, so callers may pass index - 1 or index + 1 freely.
		int size = messages.size();
		int i = Math.max(startIndex, 0);

		int last = size - 1;
		int j = Math.min(endIndex, last);

		if (j < i) return null; //Nothing to change

		boolean groupStart = true;

		int changeStart = -1;
		int changeEnd = -1;
		boolean hasUpdate;

		//The item just before the range may need new flags as well
		if (i > 0) {
			// isGroupStart reads the field list while the rest reads the parameter.
			// replaceMessages passes a separate list but starts at 0, so it never reaches this
			// branch.
			ChatMessage checkChangeMessage = messages.get(i - 1);
			boolean checkGroupStart = isGroupStart(i - 1);
			boolean checkGroupEnd = !isSameGroup(checkChangeMessage, messages.get(i));
			hasUpdate = updateFlags(checkChangeMessage, checkGroupStart, checkGroupEnd);
			if (hasUpdate) {
				changeStart = i - 1;
				changeEnd = i - 1;
			}
			// The neighbour's group end decides whether the window's first item starts a group.
			groupStart = checkGroupEnd;
		}

		while (i <= j) {
			ChatMessage message = messages.get(i);
			// The last item always ends a group.
			ChatMessage nextMessage = (i == last) ? null : messages.get(i + 1);

			boolean groupEnd;
			if (i == last) {
				groupEnd = true;
			} else {
				groupEnd = !isSameGroup(message, nextMessage);
			}

			hasUpdate = updateFlags(message, groupStart, groupEnd);

			if (hasUpdate) {
				if (changeStart == -1) changeStart = i;
				changeEnd = i;
			}
			groupStart = groupEnd;
			i++;
		}

		//View does not need to update interval if nothing changed
		Pair2<Integer, Integer> range;
		if (changeStart == -1) {
			range = null;
		} else {
			range = new Pair2<Integer, Integer>(changeStart, changeEnd);
		}
		return range;
	}

	/**
	 * Maps the item's place in its group to MessageFlags: alone (true, false), first (true,
	 * regular), last (false, flagged), middle (false, true). Existing flags are updated in place
	 * only when they differ, and the return value reports whether they did.
	 */
	private boolean updateFlags(ChatMessage message, boolean groupStart, boolean groupEnd) {
		MessageFlags currentFlags = message.flags();
		MessageFlags newFlags;

		if (groupStart) {
			if (groupEnd) {
				newFlags = new MessageFlags(true, false);
			} else {
				boolean regularMessage = isRegularMessage(message);
				newFlags = new MessageFlags(true, regularMessage);
			}
		} else {
			if (groupEnd) {
				boolean flagged = isFlagged(message);
				newFlags = new MessageFlags(false, flagged);
			} else {
				newFlags = new MessageFlags(false, true);
			}
		}

		boolean changed = !currentFlags.equals(newFlags);
		if (changed) {
			currentFlags.update(newFlags);
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Separators are built against the current last item with prepending set, so an empty list
	 * gets no leading date. Regrouping starts at the old last item, and the one before it inside
	 * updateGroups, because their flags may change. Example: 5 old items and a changed range (3,
	 * 8) report inserts from 5 and changes for indexes 3 and 4.
	 */
	private void appendMessages(List<ChatMessage> list) {
		int len = messages.size();
		int j = len - 1;

		List<ChatMessage> combined = buildWithSeparators(list, getMessageAt(j), true);

		messages.addAll(combined);
		Pair2<Integer, Integer> range = updateGroups(messages, j, messages.size() - 1);

		if (listView != null) {
			listView.onItemsInserted(len, combined.size());

			if (range != null) {
				int changeStart = range.first;
				if (changeStart < len) {
					listView.onItemsChanged(changeStart, len - changeStart);
				}
			}
		}
	}

	/**
	 * Copy of the current items; empty before loadMessages.
	 */
	public List<ChatMessage> snapshot() {
		if (messages != null) {
			return new ArrayList<ChatMessage>(messages);
		} else {
			return new ArrayList<ChatMessage>();
		}
	}
}
