/*
 * Declares the program screen's view, and a presenter that loads data and handles tab changes.
 */
package com.fendarel.massage.massager.program;

import fenrolix.com.taxilibrary.BasePresenter;
import fenrolix.com.taxilibrary.BaseView;

public interface ProgramContract {

    interface View extends BaseView<Presenter> {

    }

    interface Presenter extends BasePresenter {

        void initData();

        void onTabChange();

    }


}
