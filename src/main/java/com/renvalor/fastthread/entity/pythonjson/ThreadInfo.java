/*
 * Read-only holder for one thread: process id, thread id, thread name, OS thread id kept as a
 * String, an active flag, a GIL ownership flag and its ordered Frame list. Only getters are
 * defined.
 */
package com.renvalor.fastthread.entity.pythonjson;

import java.util.List;

public class ThreadInfo  {
    private int pid;
    private long thread_id;
    private String thread_name;
    private String os_thread_id;
    private boolean active;
    private boolean owns_gil;
    private List<Frame> frames;

    // Getters
    public int getPid() { return pid; }
    public long getThread_id() { return thread_id; }
    public String getThread_name() { return thread_name; }
    public String getOs_thread_id() { return os_thread_id; }
    public boolean isActive() { return active; }
    public boolean isOwns_gil() { return owns_gil; }
    /**
     * Returns the held list itself, so changes made through it show up in this object.
     */
    public List<Frame> getFrames() { return frames; }

    @Override
    public String toString() {
        // The frames part comes from the List's toString, which calls Frame.toString on each
        // element.
        return "ThreadInfo{" +
                "pid=" + pid +
                ", thread_id=" + thread_id +
                ", thread_name='" + thread_name + '\'' +
                ", os_thread_id='" + os_thread_id + '\'' +
                ", active=" + active +
                ", owns_gil=" + owns_gil +
                ", frames=" + frames +
                '}';
    }
}
