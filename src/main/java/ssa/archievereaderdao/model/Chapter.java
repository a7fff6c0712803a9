package ssa.archievereaderdao.model;

/**
 * One chapter of a saved WorkItem (through lworkId). chapterIndex is the chapter's zero-based
 * position in the work.
 */
public class Chapter {
    private Long id;
    private Integer chapterIndex;
    private String chapterName;
    private String chapterContent;
    private Long lworkId;

    private WorkItem workItem;

    public Chapter() {
    }

    public Chapter(Long id, Integer chapterIndex, String chapterName, String chapterContent,
            Long lworkId) {
        this.id = id;
        this.chapterIndex = chapterIndex;
        this.chapterName = chapterName;
        this.chapterContent = chapterContent;
        this.lworkId = lworkId;
    }

    public Long getId() {
        return this.id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public Integer getChapterIndex() {
        return this.chapterIndex;
    }

    public void setChapterIndex(Integer chapterIndex) {
        this.chapterIndex = chapterIndex;
    }

    public String getChapterName() {
        return this.chapterName;
    }

    public void setChapterName(String chapterName) {
        this.chapterName = chapterName;
    }

    public String getChapterContent() {
        return this.chapterContent;
    }

    public void setChapterContent(String chapterContent) {
        this.chapterContent = chapterContent;
    }

    public Long getLworkId() {
        return this.lworkId;
    }

    public void setLworkId(Long lworkId) {
        this.lworkId = lworkId;
    }

    /** called by internal mechanisms, do not call yourself. */
    public void setWorkItem(WorkItem workItem) {
        synchronized (this) {
            this.workItem = workItem;
            // Keeps the foreign key in step with the object.
            lworkId = workItem == null ? null : workItem.getId();
        }
    }
}
