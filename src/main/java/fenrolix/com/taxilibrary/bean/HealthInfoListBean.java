/*
 * Value object whose identity is its id alone: equals and hashCode both read only id, so title and
 * url never affect them.
 */
package fenrolix.com.taxilibrary.bean;

/** A health news item; two items are the same news when their ids are equal. */
public class HealthInfoListBean {
    private String id;
    private String title;
    private String url;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof HealthInfoListBean)) {
            return false;
        }
        // A null id matches only another null id, and both then hash to 0, so equal items always
        // share a hash code.
        String other = ((HealthInfoListBean) o).id;
        return id == null ? other == null : id.equals(other);
    }

    @Override
    public int hashCode() {
        return id == null ? 0 : id.hashCode();
    }
}
