package fenrolix.com.taxilibrary;

/** A screen's view, given its presenter. */
public interface BaseView<T> {
    void setPresenter(T presenter);
}
