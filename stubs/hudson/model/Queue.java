/* Stand-in of the host CI server, not the real one: only what this project calls. */
package hudson.model;

import hudson.model.queue.CauseOfBlockage;
import hudson.model.queue.SubTask;
import hudson.security.AccessControlled;
import java.util.Calendar;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.stream.Collectors;

/** The build queue of the host. */
public class Queue {
    private final List<Item> items = new CopyOnWriteArrayList<>();

    public Item[] getItems() {
        return items.toArray(new Item[0]);
    }

    public void add(Item item) {
        items.add(item);
    }

    public interface Task extends SubTask {
        @Override
        default Task getOwnerTask() {
            return this;
        }
    }

    public interface Executable {
        SubTask getParent();

        long getEstimatedDuration();

        default Executable getParentExecutable() {
            return null;
        }
    }

    /** A queued task with why it waits. */
    public abstract static class Item {
        public final Task task;
        private final long id;
        private final long inQueueSince;
        private final List<Cause> causes;
        private final String why;
        private final Label label;
        private final boolean stuck;

        protected Item(Task task, long id, long inQueueSince, List<Cause> causes, String why, Label label, boolean stuck) {
            this.task = task;
            this.id = id;
            this.inQueueSince = inQueueSince;
            this.causes = causes;
            this.why = why;
            this.label = label;
            this.stuck = stuck;
        }

        /** {@code item.task} in views: their expression engine reads getters, not fields. */
        public Task getTask() {
            return task;
        }

        public long getId() {
            return id;
        }

        public long getInQueueSince() {
            return inQueueSince;
        }

        public List<Cause> getCauses() {
            return causes;
        }

        public String getCausesDescription() {
            return causes.stream().map(Cause::getShortDescription).collect(Collectors.joining(", "));
        }

        public String getWhy() {
            return why;
        }

        /**
         * Here the cause is rebuilt from the stored reason text, while in the host it goes the
         * other way round: getWhy gives the short description of the cause of blockage.
         */
        public CauseOfBlockage getCauseOfBlockage() {
            return why == null ? null : CauseOfBlockage.fromMessage(why);
        }

        public Label getAssignedLabel() {
            return label;
        }

        public boolean isStuck() {
            return stuck;
        }

        /**
         * Always empty in this stub, unlike the host, where this lists the item's build
         * parameters.
         */
        public String getParams() {
            return "";
        }

        public boolean hasCancelPermission() {
            return task instanceof AccessControlled ac && ac.hasPermission(hudson.model.Item.CANCEL);
        }

        @Override
        public String toString() {
            return getClass().getSimpleName() + "[" + task.getFullDisplayName() + "]";
        }
    }

    /** In its quiet period until {@link #timestamp}. */
    public static class WaitingItem extends Item {
        public final Calendar timestamp;

        public WaitingItem(Task task, long id, long inQueueSince, List<Cause> causes, String why, Label label, Calendar timestamp) {
            super(task, id, inQueueSince, causes, why, label, false);
            this.timestamp = timestamp;
        }
    }

    public static class BlockedItem extends Item {
        public BlockedItem(Task task, long id, long inQueueSince, List<Cause> causes, String why, Label label, boolean stuck) {
            super(task, id, inQueueSince, causes, why, label, stuck);
        }
    }

    /** Ready to build; a pending one is about to start on an executor. */
    public static class BuildableItem extends Item {
        private final boolean pending;

        public BuildableItem(Task task, long id, long inQueueSince, List<Cause> causes, String why, Label label, boolean stuck,
                boolean pending) {
            super(task, id, inQueueSince, causes, why, label, stuck);
            this.pending = pending;
        }

        public boolean isPending() {
            return pending;
        }
    }
}
