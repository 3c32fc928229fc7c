package fenrolix.com.taxilibrary;

/** A screen's presenter; start begins its work. */
public interface BasePresenter {
    void start();
}
