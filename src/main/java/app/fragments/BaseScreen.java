/*
 * Abstract base for a screen that holds its title, subtitle, Context and FragmentActivity and
 * leaves building the View to subclasses through createView.
 */
package app.fragments;

import android.content.Context;
import android.view.View;

import androidx.fragment.app.FragmentActivity;

public abstract class BaseScreen {

    private FragmentActivity activity;
    private Context context;
    private String title;
    private String subtitle;

    /**
     * Subclasses return the screen's root view; the context and activity passed to the constructor
     * are available through the getters while it is built.
     */
    public abstract View createView();

    /**
     * Delegates to the public setters, so a subclass that overrides a setter has its override run
     * during construction.
     */
    public BaseScreen(String title, Context context,FragmentActivity activity, String subtitle) {

        setTitle(title);
        setContext(context);
        setActivity(activity);
        setSubtitle(subtitle);

    }

    public FragmentActivity getActivity() {
        return activity;
    }

    public Context getContext() {
        return context;
    }

    public String getTitle() {
        return title;
    }

    public void setActivity(FragmentActivity activity) {
        this.activity = activity;
    }

    public void setContext(Context context){
        this.context = context;
    }


    public void setTitle(String title){
        this.title = title;

    }

    public void setSubtitle(String subtitle){
        this.subtitle = subtitle;

    }

}
