/*
 * Read-only holder for one stack frame: function name, full and short file name, module, line
 * number, locals and an entry flag. Only getters are defined, so the fields get their values from
 * outside these methods, and toString prints every field.
 */
package com.renvalor.fastthread.entity.pythonjson;

public class Frame  {
    private String name;
    private String filename;
    private String module;
    private String short_filename;
    private int line;
    /**
     * Typed as Object, so a value of any shape fits here; toString shows it through its own
     * toString.
     */
    private Object locals;
    private boolean is_entry;

    // Getters
    public String getName() { return name; }
    public String getFilename() { return filename; }
    public String getModule() { return module; }
    public String getShort_filename() { return short_filename; }
    public int getLine() { return line; }
    public Object getLocals() { return locals; }
    /**
     * Getter names keep the snake_case field names as they stand, so is_entry is read through
     * isIs_entry.
     */
    public boolean isIs_entry() { return is_entry; }

    @Override
    public String toString() {
        return "Frame{" +
                "name='" + name + '\'' +
                ", filename='" + filename + '\'' +
                ", module='" + module + '\'' +
                ", short_filename='" + short_filename + '\'' +
                ", line=" + line +
                ", locals=" + locals +
                ", is_entry=" + is_entry +
                '}';
    }
}
