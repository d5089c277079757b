// Stand-in for the Aspose.Words API (com.aspose.words).
package com.aspose.words;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The text of a node. {@code replace} matches within each paragraph over the text of its runs; the callback is
 * given the run where a match starts and the offset in it. A paragraph break in the replacement splits the paragraph.
 */
public class Range {
    private final Node node;
    private boolean stopped;

    Range(Node node) {
        this.node = node;
    }

    public String getText() {
        return node.getText();
    }

    public FieldCollection getFields() {
        // Always empty in this stub, unlike Aspose.Words, which gives the fields inside the range.
        return new FieldCollection();
    }

    public BookmarkCollection getBookmarks() {
        BookmarkCollection list = new BookmarkCollection();
        if (node instanceof CompositeNode) {
            Node[] ends = ((CompositeNode) node).getChildNodes(NodeType.BOOKMARK_END, true).toArray();
            for (Node start : ((CompositeNode) node).getChildNodes(NodeType.BOOKMARK_START, true).toArray()) {
                BookmarkEnd end = null;
                for (Node e : ends) {
                    end = ((BookmarkEnd) e).getName().equals(((BookmarkStart) start).getName()) ? (BookmarkEnd) e : end;
                }
                list.add(new Bookmark((BookmarkStart) start, end));
            }
        }
        return list;
    }

    public int replace(String pattern, String replacement) throws Exception {
        return replace(pattern, replacement, new FindReplaceOptions());
    }

    public int replace(String pattern, String replacement, FindReplaceOptions options) throws Exception {
        return replace(Pattern.compile(Pattern.quote(pattern)), replacement, options);
    }

    public int replace(Pattern pattern, String replacement) throws Exception {
        return replace(pattern, replacement, new FindReplaceOptions());
    }

    public int replace(Pattern pattern, String replacement, FindReplaceOptions options) throws Exception {
        List<CompositeNode> holders = new ArrayList<>();
        if (node instanceof Paragraph || !(node instanceof CompositeNode)) {
            holders.add(node instanceof CompositeNode ? (CompositeNode) node : null);
        } else {
            for (Node p : ((CompositeNode) node).getChildNodes(NodeType.PARAGRAPH, true).toArray()) {
                holders.add((CompositeNode) p);
            }
        }
        boolean backward = options.getDirection() == FindReplaceDirection.BACKWARD;
        if (backward) {
            Collections.reverse(holders);
        }
        stopped = false;
        int count = 0;
        for (int i = 0; i < holders.size() && !stopped; i++) {
            CompositeNode p = holders.get(i);
            if (p == null || p == node || p.getParentNode() != null) {
                count += replaceIn(p, pattern, replacement, options, backward);
            }
        }
        return count;
    }

    private List<Run> runs(CompositeNode paragraph) {
        List<Run> runs = new ArrayList<>();
        if (paragraph == null) {
            runs.add((Run) node);
        } else {
            for (Node child : paragraph.children) {
                if (child instanceof Run) {
                    runs.add((Run) child);
                }
            }
        }
        return runs;
    }

    private static int startOf(List<Run> runs, Run run) {
        int at = 0;
        for (Run r : runs) {
            if (r == run) {
                return at;
            }
            at += r.getText().length();
        }
        return -1;
    }

    private int replaceIn(CompositeNode paragraph, Pattern pattern, String replacement, FindReplaceOptions options,
            boolean backward) throws Exception {
        int count = 0;
        int pos = 0;
        int limit = Integer.MAX_VALUE;
        while (!stopped) {
            List<Run> runs = runs(paragraph);
            StringBuilder sb = new StringBuilder();
            for (Run r : runs) {
                sb.append(r.getText());
            }
            String text = sb.toString();
            Matcher m = pattern.matcher(text);
            boolean found = false;
            if (backward) {
                int start = lastStart(pattern, text, limit);
                found = start >= 0 && m.find(start);
            } else {
                found = pos <= text.length() && m.find(pos);
            }
            if (!found) {
                return count;
            }
            if (m.end() == m.start()) {
                pos = m.end() + 1;
                limit = m.start() - 1;
                continue;
            }
            int runIndex = 0;
            int at = 0;
            while (at + runs.get(runIndex).getText().length() <= m.start()) {
                at += runs.get(runIndex++).getText().length();
            }
            Run matchRun = runs.get(runIndex);
            int offset = m.start() - at;
            int length = m.end() - m.start();
            ReplacingArgs args = new ReplacingArgs(m, matchRun, offset, replacement);
            int action = options.getReplacingCallback() == null ? ReplaceAction.REPLACE
                    : options.getReplacingCallback().replacing(args);
            if (action == ReplaceAction.STOP) {
                stopped = true;
                return count;
            }
            boolean detached = matchRun.getParentNode() == null && paragraph != null
                    || paragraph != null && paragraph != node && paragraph.getParentNode() == null;
            if (action == ReplaceAction.REPLACE && !detached) {
                cut(runs.subList(runIndex, runs.size()), offset, length, args.getReplacement());
                count++;
                if (paragraph != null && split((Paragraph) paragraph)) {
                    return count;
                }
            }
            if (detached) {
                return count;
            }
            int start = startOf(runs(paragraph), matchRun);
            int base = start < 0 ? m.start() : start + offset;
            pos = base + (action == ReplaceAction.REPLACE ? args.getReplacement().length() : length);
            limit = base;
        }
        return count;
    }

    private static int lastStart(Pattern pattern, String text, int limit) {
        Matcher m = pattern.matcher(text);
        int last = -1;
        int from = 0;
        while (from <= text.length() && m.find(from) && m.end() <= limit) {
            last = m.start();
            from = m.end() > m.start() ? m.end() : m.end() + 1;
        }
        return last;
    }

    /** Removes {@code length} characters from the runs starting at {@code offset} in the first and puts the replacement there. */
    private static void cut(List<Run> runs, int offset, int length, String replacement) {
        Run first = runs.get(0);
        String t = first.getText();
        int take = Math.min(length, t.length() - offset);
        first.setText(t.substring(0, offset) + replacement + t.substring(offset + take));
        length -= take;
        for (int i = 1; i < runs.size() && length > 0; i++) {
            Run r = runs.get(i);
            take = Math.min(length, r.getText().length());
            r.setText(r.getText().substring(take));
            length -= take;
            if (r.getText().isEmpty()) {
                r.remove();
            }
        }
    }

    /** Splits the paragraph at each paragraph break in its runs; true when it did. */
    static boolean split(Paragraph paragraph) {
        boolean any = false;
        Paragraph current = paragraph;
        if (current.getParentNode() == null) {
            return false;
        }
        for (int i = 0; i < current.children.size(); i++) {
            Node child = current.children.get(i);
            int at = child instanceof Run ? child.getText().indexOf('\r') : -1;
            if (at < 0) {
                continue;
            }
            Run run = (Run) child;
            String rest = run.getText().substring(at + 1);
            run.setText(run.getText().substring(0, at));
            Paragraph next = (Paragraph) current.cloneTo(current.getDocument(), false);
            current.getParentNode().insertAfter(next, current);
            if (!rest.isEmpty()) {
                Run tail = (Run) run.cloneTo(current.getDocument(), false);
                tail.setText(rest);
                next.appendChild(tail);
            }
            while (current.children.size() > i + 1) {
                next.appendChild(current.children.get(i + 1));
            }
            if (run.getText().isEmpty() && current.children.size() > 1) {
                run.remove();
            }
            current = next;
            i = -1;
            any = true;
        }
        return any;
    }
}
