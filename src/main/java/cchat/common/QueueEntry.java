package cchat.common;

import cchat.common.message.Message;

/**
 * class to implement a linked queue
 */

class QueueEntry {
    /**
     * One node of the list; next is null at the tail.
     */
    Message value;

    QueueEntry next;

    QueueEntry(Message value) {
        this.value = value;
    }

}
