/*
 * PreferenceActivity base that forwards content views, the menu inflater, the toolbar, the action
 * bar and lifecycle callbacks to a single delegate object of type e. Each override calls one
 * matching delegate method and adds no logic of its own. Subclasses such as SettingsActivity rely
 * on setToolbar and getSupportActionBar from here.
 */
package bg.renlalio.android.wallpapermanager.ui;

import android.content.res.Configuration;
import android.os.Bundle;
import android.preference.PreferenceActivity;
import android.support.v7.app.e;
import android.support.v7.widget.Toolbar;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;

public abstract class AppCompatPreferenceActivity extends PreferenceActivity {
    private e appCompatDelegate;

    /**
     * The delegate is created lazily on the first call and then reused, so every override talks to
     * the same instance.
     */
    private e getDelegate() {
        if (appCompatDelegate == null) {
            appCompatDelegate = e.a(this, null);
        }

        return appCompatDelegate;
    }

    public android.support.v7.app.a getSupportActionBar() {
        return getDelegate().a();
    }

    public void setToolbar(Toolbar toolbar) {
        getDelegate().a(toolbar);
    }

    @Override
    public void addContentView(View view, ViewGroup.LayoutParams layoutParams) {
        getDelegate().b(view, layoutParams);
    }

    @Override
    public MenuInflater getMenuInflater() {
        return getDelegate().b();
    }

    @Override
    public void invalidateOptionsMenu() {
        getDelegate().f();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfiguration) {
        super.onConfigurationChanged(newConfiguration);
        getDelegate().a(newConfiguration);
    }

    /**
     * Both delegate calls run before super.onCreate, unlike the other lifecycle overrides, which
     * call super first.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        getDelegate().h();
        getDelegate().a(savedInstanceState);
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        getDelegate().g();
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        getDelegate().b(savedInstanceState);
    }

    @Override
    protected void onPostResume() {
        super.onPostResume();
        getDelegate().e();
    }

    @Override
    protected void onStop() {
        super.onStop();
        getDelegate().d();
    }

    @Override
    protected void onTitleChanged(CharSequence title, int color) {
        super.onTitleChanged(title, color);
        getDelegate().a(title);
    }

    /**
     * None of the setContentView overloads calls super, so content is placed only through the
     * delegate.
     */
    @Override
    public void setContentView(int layoutResID) {
        getDelegate().b(layoutResID);
    }

    @Override
    public void setContentView(View view) {
        getDelegate().a(view);
    }

    @Override
    public void setContentView(View view, ViewGroup.LayoutParams layoutParams) {
        getDelegate().a(view, layoutParams);
    }
}
