package ru.brilalin.audit.fragments;

/**
 * Base interfaces of the screen contracts (goal list, goal details): each contract's View and
 * Presenter extend these.
 */
public interface BaseContract {

    interface BaseView<T> {

        /**
         * Called by the presenter when it is built, so the view can reach it.
         */
        void setPresenter(T presenter);
    }

    interface BasePresenter {

        /**
         * Starts loading the screen's data.
         */
        void subscribe();

        /**
         * Stops any work started by subscribe.
         */
        void unsubscribe();
    }
}
