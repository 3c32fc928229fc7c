package com.fendarel.massage.massager.program;

/**
 * Presenter of the program screen; the screen loads and switches its lists itself.
 */
public class ProgramPresenter implements ProgramContract.Presenter {
    private ProgramContract.View mView;

    public ProgramPresenter(ProgramContract.View view) {
        this.mView = view;
        view.setPresenter(this);
    }

    @Override
    public void start() {

    }

    @Override
    public void initData() {

    }

    @Override
    public void onTabChange() {

    }
}
