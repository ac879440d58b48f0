/*
 * Callback interface through which chat events, such as a deleted message id or a selected choice,
 * reach an implementer.
 */
package chat;

import attachments.Attachment2;
import conversation.Choice;

import java.util.ArrayList;

public interface ChatEventListener {
	void onReset();

	void onAttachmentAdded(Attachment2 attachment);

	void onScrollToBottom();

	void onMessageDeleted(long messageToDelete);

	void onRetry();

	void onChoiceSelected(Choice choice);

	void onMessagesSent(ArrayList list);
}
