/* Stand-in of the host CI server, not the real one: only what this project calls. */
package hudson.scm;

import hudson.model.User;
import java.util.Iterator;
import java.util.List;

/** The changes of one build. */
public class ChangeLogSet<T extends ChangeLogSet.Entry> implements Iterable<T> {
    private final List<T> entries;

    public ChangeLogSet(List<T> entries) {
        this.entries = entries;
    }

    @Override
    public Iterator<T> iterator() {
        return entries.iterator();
    }

    public abstract static class Entry {
        public abstract User getAuthor();
    }
}
