/*
 * Fixed list of learning resources, each pairing a display text with a link. Values are set once
 * in the constructor and are only read through the two getters.
 */
package com.renvalor.framework.trial;

public enum TrialResources {
    DOCUMENTATION("Unlock comprehensive setup instructions and step-by-step guides to ease your journey.", "https://docs.ycrash.io"),
    /**
     * Here the link is empty while the text is filled. The BLOG_* constants below do the reverse
     * and carry only a link, so callers may get an empty string from either getter.
     */
    BLOG("Stay informed with our latest blog posts featuring webinars, conferences, and troubleshooting tips.", ""),
    VIDEOS("Explore our comprehensive video collection, featuring in-depth tutorials on JVM fundamentals, hands-on demo sessions, and expert insights from conferences and webinars to help you master JVM performance and optimization.", "https://www.youtube.com/channel/UCM-yObJ7pBjEy1wJMq5bDdw"),
    TRAINING("Enhance your JVM performance skills with our expert-led training sessions.", "https://ycrash.io/java-performance-training"),
    BLOG_GCEASY_LINK("", "https://blog.gceasy.io/"),
    BLOG_FASTTHREAD_LINK("", "https://blog.fastthread.io/"),
    BLOG_HEAPHERO_LINK("", "https://blog.heaphero.io/"),
    BLOG_YCRASH_LINK("", "https://blog.ycrash.io");

    private String text;
    private String link;

    TrialResources(String text, String link) {
        this.text = text;
        this.link = link;
    }

    public String getLink(){
        return this.link;
    }

    public String getText(){
        return this.text;
    }
}
