/*
 * Builds the About page shown inside the navigation drawer's view pager. onViewCreated binds each
 * text row and social button to a click handler that starts either an external intent or an in-app
 * screen. Several external links first try an app-specific link and fall back to a web or store
 * link when no handler exists. The in-app screens start with a status-bar scene transition where
 * the platform supports it. The back button returns the pager to page 1, and the static handles
 * and Facebook URL build the social links.
 */
package eu.quarivik.invisiblecity.view.navigationview.navigationview.about;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.app.ActivityOptionsCompat;
import androidx.core.util.Pair;
import androidx.fragment.app.Fragment;

import com.google.android.material.navigation.NavigationView;

import eu.quarivik.invisiblecity.R;
import eu.quarivik.invisiblecity.components.CustomViewPager;
import eu.quarivik.invisiblecity.dialog.DialogFactory;
import eu.quarivik.invisiblecity.filter.ListScope;
import eu.quarivik.invisiblecity.view.web.SimpleWebViewer;

import java.util.ArrayList;
import java.util.List;

public class AboutFragment extends Fragment {

    /**
     * These handles are public static and not final; each click reads whatever value they hold at
     * that moment.
     */
    public static String instagramHandle = "samplevendor";
    public static String twitterHandle = "samplevendor";
    public static String facebookUrl = "https://www.facebook.com/samplevendorpage";
    public static String facebookPageId = "samplevendorpage";

    private CustomViewPager viewPager;

    private RelativeLayout backButton;

    private TextView shareText;
    private TextView rateText;
    private TextView contactText;
    private TextView aboutText;

    private TextView privacyPolicyText;
    private TextView appVersionText;

    private FrameLayout instagramButton;
    private FrameLayout twitterButton;
    private FrameLayout facebookButton;

    public String getFacebookAppUrl(Context context) {
        PackageManager pm = context.getPackageManager();
        try {
            PackageInfo packageInfo = pm.getPackageInfo("com.facebook.katana", 0);
            // Newer Facebook apps open pages through the facewebmodal link
            if (packageInfo.versionCode >= 3002850) {
                return "fb://facewebmodal/f?href=" + facebookUrl;
            }
            return "fb://page/" + facebookPageId;
        } catch (PackageManager.NameNotFoundException e) {
            // NameNotFoundException means the Facebook package is not installed, so the plain web
            // URL is returned for a browser to open.
            return facebookUrl;
        }
    }

    @Override
    public View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle bundle) {
        return layoutInflater.inflate(R.layout.fragment_navigation_about, viewGroup, false);
    }

    @Override
    public void onViewCreated(View view, Bundle bundle) {
        super.onViewCreated(view, bundle);

        // The pager belongs to the activity's navigation drawer, not to this fragment's view, so
        // it is found through getActivity(). This requires an attached activity whose layout has
        // nav_view.
        NavigationView navigationView = (NavigationView) getActivity().findViewById(R.id.nav_view);
        this.viewPager = (CustomViewPager) navigationView.findViewById(R.id.navigation_view_pager);

        this.backButton = (RelativeLayout) view.findViewById(R.id.navigation_about_toolbar_back_button);
        this.backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Moves the drawer's pager back to page 1, with a smooth scroll because the second
                // argument is true.
                AboutFragment.this.viewPager.setCurrentItem(1, true);
            }
        });
        this.shareText = (TextView) view.findViewById(R.id.fragment_navigation_about_share_text);
        this.shareText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // ACTION_SEND with text/plain lets any sharing app handle the message.
                // createChooser shows a picker with the given title instead of going straight to a
                // remembered default.
                Intent emailIntent = new Intent("android.intent.action.SEND");
                emailIntent.setType("text/plain");
                emailIntent.putExtra("android.intent.extra.SUBJECT", AboutFragment.this.getString(R.string.share_app_subject));
                emailIntent.putExtra("android.intent.extra.TEXT", AboutFragment.this.getString(R.string.share_app_content));
                AboutFragment.this.getActivity().startActivity(Intent.createChooser(emailIntent, AboutFragment.this.getString(R.string.share_app_share_screen_title)));
            }

        });
        this.rateText = (TextView) view.findViewById(R.id.fragment_navigation_about_rate_text);
        this.rateText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The market: scheme targets a store app. The package name is read from the
                // running app, so the link points to this app's own listing.
                Uri uri = Uri.parse("market://details?id=" + AboutFragment.this.getContext().getPackageName());
                Intent goToMarket = new Intent("android.intent.action.VIEW", uri);
                // These flags open the store page as a separate document task each time and keep
                // it out of history, so leaving it returns here.
                goToMarket.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_NEW_DOCUMENT | Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
                try {
                    AboutFragment.this.startActivity(goToMarket);
                } catch (ActivityNotFoundException e) {
                    // With no app for market: links, the same listing is opened over http instead.
                    AboutFragment.this.startActivity(new Intent("android.intent.action.VIEW", Uri.parse("http://play.google.com/store/apps/details?id=" + AboutFragment.this.getContext().getPackageName())));
                }
            }
        });
        this.contactText = (TextView) view.findViewById(R.id.fragment_navigation_about_contact_text);
        this.contactText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // SENDTO with a bare mailto: URI is matched by email apps; the recipient address
                // and the subject travel as extras.
                Intent i = new Intent("android.intent.action.SENDTO");
                i.setData(Uri.parse("mailto:"));
                i.putExtra("android.intent.extra.EMAIL", new String[]{"contact@sample-vendor.example"});
                i.putExtra("android.intent.extra.SUBJECT", AboutFragment.this.getString(R.string.action_talk_us_email_subject));
                try {
                    AboutFragment.this.startActivity(i);
                } catch (ActivityNotFoundException e) {
                    // Without an email app no handler takes the mailto intent.
                    DialogFactory.createNoEmailDialog(AboutFragment.this.getActivity()).show();
                }
            }
        });
        this.aboutText = (TextView) view.findViewById(R.id.fragment_navigation_about_about_text);
        this.aboutText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens Activity_Quarivik_Venue, which looks up and shows the venue stored under
                // the contact email.
                Intent intent = new Intent(AboutFragment.this.getActivity(), Activity_Quarivik_Venue.class);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    try {
                        List<Pair<View, String>> pairs = new ArrayList<>();
                        // Pairs the status bar background view with its system transition name, so
                        // the status bar takes part in the shared-element transition.
                        pairs.add(Pair.create(AboutFragment.this.getActivity().findViewById(android.R.id.statusBarBackground), "android:status:background"));
                        AboutFragment.this.getActivity().startActivity(intent, ActivityOptionsCompat.makeSceneTransitionAnimation(AboutFragment.this.getActivity(), pairs.toArray(new Pair[pairs.size()])).toBundle());
                        return;
                    } catch (IllegalArgumentException e) {
                        AboutFragment.this.getActivity().startActivity(intent);
                        return;
                    }
                }
                // Before Lollipop there are no scene transitions, so the activity is started
                // plainly.
                AboutFragment.this.getActivity().startActivity(intent);
            }
        });
        this.privacyPolicyText = (TextView) view.findViewById(R.id.fragment_navigation_about_privacypolicy_text);
        this.privacyPolicyText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(AboutFragment.this.getActivity(), SimpleWebViewer.class);
                // The URL and the toolbar title are passed under the keys WEBSITE_KEY and
                // WEBSITE_TITLE_KEY; the viewer must read them under the same names.
                intent.putExtra("WEBSITE_KEY", "https://www.sample-vendor.example/privacypolicy/");
                intent.putExtra("WEBSITE_TITLE_KEY", AboutFragment.this.getString(R.string.action_privacy_policy));

                // Uses the same transition-then-fallback launch as the about row.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    try {
                        List<Pair<View, String>> pairs = new ArrayList<>();
                        pairs.add(Pair.create(AboutFragment.this.getActivity().findViewById(android.R.id.statusBarBackground), "android:status:background"));
                        AboutFragment.this.getActivity().startActivity(intent, ActivityOptionsCompat.makeSceneTransitionAnimation(AboutFragment.this.getActivity(), pairs.toArray(new Pair[pairs.size()])).toBundle());
                        return;
                    } catch (IllegalArgumentException e) {
                        AboutFragment.this.getActivity().startActivity(intent);
                        return;
                    }
                }
                AboutFragment.this.getActivity().startActivity(intent);
            }
        });
        this.instagramButton = (FrameLayout) view.findViewById(R.id.fragment_navigation_about_social_instagram_button);
        this.instagramButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Uri uri = Uri.parse("http://instagram.com/_u/" + instagramHandle);
                Intent instagramIntent = new Intent("android.intent.action.VIEW", uri);

                // setPackage limits this intent to the Instagram app. If that app is missing,
                // startActivity throws ActivityNotFoundException and the catch opens the plain
                // profile URL.
                instagramIntent.setPackage("com.instagram.android");

                try {
                    AboutFragment.this.startActivity(instagramIntent);
                } catch (ActivityNotFoundException e) {
                    AboutFragment.this.startActivity(new Intent("android.intent.action.VIEW", Uri.parse("http://instagram.com/" + instagramHandle)));
                }
            }
        });
        this.twitterButton = (FrameLayout) view.findViewById(R.id.fragment_navigation_about_social_twiter_button);
        this.twitterButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    AboutFragment.this.startActivity(new Intent("android.intent.action.VIEW", Uri.parse("twitter://user?screen_name=" + twitterHandle)));
                } catch (Exception e) {
                    AboutFragment.this.startActivity(new Intent("android.intent.action.VIEW", Uri.parse("https://twitter.com/" + twitterHandle)));
                }
            }
        });
        this.facebookButton = (FrameLayout) view.findViewById(R.id.fragment_navigation_about_social_facebook_button);
        this.facebookButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // No try/catch is used here because getFacebookAppUrl already returns the web URL
                // when the Facebook app is absent.
                Intent facebookIntent = new Intent("android.intent.action.VIEW", Uri.parse(AboutFragment.this.getFacebookAppUrl(AboutFragment.this.getContext())));
                AboutFragment.this.startActivity(facebookIntent);
            }
        });
        this.appVersionText = (TextView) view.findViewById(R.id.fragment_navigation_about_app_version);
        // The version number is a literal rather than read from the installed package. For
        // example, if R.string.version is "Version", the text shows "Version: 1.54.139".
        this.appVersionText.setText(String.format("%s: %s", AboutFragment.this.getString(R.string.version), "1.54.139"));
    }

    public void setFilter(ListScope listScope, boolean isSelected) {
    }
}
