/*
 * Shows one feed item from its fragment arguments: newInstance packs the title, link, content,
 * date and openLinkInApp flag into a Bundle, and onCreateView reads them back to fill the title
 * and date views and load the HTML content into the web view. Title taps and link taps inside the
 * content both go through openLink, which checks the flag again and either loads the URL in the
 * same web view or hands it to UrlOpener.
 */
package com.mivorio.dev137436.app239225;

import android.content.ActivityNotFoundException;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;
import android.widget.Toast;

/**
 * A detail page: an item's title, date and content. Its link (a tap on the title, or a link in the
 * content) opens in the browser, or in the page itself when openLinkInApp; then the content menu's
 * refresh item reloads the page.
 */
public class RSSContentFragment extends Fragment {
    /**
     * Set in onCreateView, so openLink and the refresh item both depend on the view having been
     * created first.
     */
    private ExtendedWebView webView;

    public static Fragment newInstance(String title, String link, String content, String date,
            boolean openLinkInApp) {
        Bundle args = new Bundle();
        args.putString("title", title);
        args.putString("link", link);
        args.putString("content", content);
        args.putString("date", date);
        args.putBoolean("openLinkInApp", openLinkInApp);
        Fragment fragment = new RSSContentFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The fragment takes part in the options menu only when links load in the page itself, so
        // the refresh item is handled only in that mode.
        setHasOptionsMenu(getArguments().getBoolean("openLinkInApp"));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.rss_content_fragment, container, false);
        Bundle args = getArguments();
        final String link = args.getString("link");
        TextView title = view.findViewById(R.id.content_title);
        title.setText(args.getString("title"));
        title.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openLink(link);
            }
        });
        ((TextView) view.findViewById(R.id.content_date)).setText(args.getString("date"));
        webView = view.findViewById(R.id.content_web);
        // Returning true after openLink stops the web view from following the link on its own, so
        // a link in the content goes through the same choice as a title tap.
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                openLink(url);
                return true;
            }
        });
        // The item link serves as base URL, so relative links and images in the content resolve
        // against the item's page.
        webView.loadDataWithBaseURL(link, args.getString("content"), "text/html", "UTF-8", null);
        return view;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.content_refresh) {
            webView.reload();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    private void openLink(String url) {
        if (getArguments().getBoolean("openLinkInApp")) {
            webView.loadUrl(url);
        } else {
            try {
                UrlOpener.openUrl(getActivity(), url);
            } catch (ActivityNotFoundException e) {
                // An ActivityNotFoundException means no app on the device can open the URL, so a
                // short toast appears instead.
                Toast.makeText(getActivity(), R.string.error_loading_url, Toast.LENGTH_SHORT).show();
            }
        }
    }
}
