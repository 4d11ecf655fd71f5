package com.syviria.dreambook.model;

import java.io.Serializable;
import java.util.List;

/**
 * A novice-guide message: the content id, a read flag (0 unread) and its replies, of which the
 * list shows the first. Serializable because the list is cached to a file per user.
 */
public class NoviceRootBean implements Serializable {

    private static final long serialVersionUID = 1L;

    private int messageContentId;
    private int isRead;
    private List<Reply> replyContent;

    public int getMessageContentId() {
        return messageContentId;
    }

    public int getIsRead() {
        return isRead;
    }

    public void setIsRead(int isRead) {
        this.isRead = isRead;
    }

    public List<Reply> getReplyContent() {
        return replyContent;
    }

    /**
     * One reply: a cover image (messageContent) with its caption, and what a tap opens —
     * imageClickType "zone" opens the books of the tag id in imageClickContent, anything else
     * opens imageClickContent as a page.
     */
    public static class Reply implements Serializable {

        private static final long serialVersionUID = 1L;

        private String messageContent;
        private String imageExplanation;
        private String imageClickType;
        private String imageClickContent;
        private String messageType;
        private int canComment;
        private String topicName;

        public String getMessageContent() {
            return messageContent;
        }

        public String getImageExplanation() {
            return imageExplanation;
        }

        public String getImageClickType() {
            return imageClickType;
        }

        public String getImageClickContent() {
            return imageClickContent;
        }

        public String getMessageType() {
            return messageType;
        }

        public int getCanComment() {
            return canComment;
        }

        public String getTopicName() {
            return topicName;
        }
    }
}
