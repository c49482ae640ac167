package com.pritenix.core.ui;

import android.app.Fragment;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.pritenix.core.PritenixCoreApplication;
import com.pritenix.core.PritenixPreferences;
import com.pritenix.core.R;
import com.pritenix.core.events.LoginSuccessfulEvent;
import com.pritenix.core.network.PritenixApiClientFactory;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Fragment to display login form
 */
public class LoginFragment extends Fragment {

	public static final String TAG = LoginFragment.class.getSimpleName();

	private List<EditText> editTexts = new ArrayList<>();
	private View progressView;
	private Button loginButton;
	private EditText passwordField;
	private View forgottenPasswordView;

	/**
	 * Creates a new instance of the {@link LoginFragment}
	 *
	 * @return a new instance of the {@link LoginFragment}
	 */
	public static LoginFragment newInstance() {
		return new LoginFragment();
	}

	/**
	 * Collect references to all visible nested edit texts
	 *
	 * @param view the view to collect from
	 * @return a list of nested edit texts
	 */
	private List<EditText> collectEditTexts(View view) {
		// Depth-first, so order follows the layout. Hidden fields are skipped, so they are neither
		// required nor sent.
		List<EditText> editTexts = new ArrayList<>();
		if (view instanceof EditText) {
			if (view.getVisibility() == View.VISIBLE) {
				editTexts.add((EditText) view);
			}
		} else if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) {
				editTexts.addAll(collectEditTexts(group.getChildAt(i)));
			}
		}
		return editTexts;
	}

	/**
	 * Show login error and reset inputs
	 */
	void showLoginError(int statusCode) {
		// The form is re-enabled even when detached. The toast, password reset and focus only
		// happen while attached.
		setFormEnabled(true);
		if (getActivity() != null) {
			String message;
			// 401 and 403 get specific messages. Any other code, including -1 from LoginCallback,
			// gets the generic one.
			switch (statusCode) {
				case 401:
					message = getString(R.string.login_error_unauthorized);
					break;
				case 403:
					message = getString(R.string.login_error_forbidden);
					break;
				default:
					message = getString(R.string.error_unknown);
					break;
			}
			SuperToastFactory.createFailureToast(getActivity(), message).show();
			passwordField.setText("");
			// Needs at least one visible edit text in the layout.
			editTexts.get(0).requestFocus();
		}
	}

	void openUri(String uri) {
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setData(Uri.parse(uri));
		startActivity(intent);
	}

	private void login(Map<String, String> credentials) {
		PritenixApiClientFactory.getClient(getActivity()).login(credentials, new LoginCallback(this));
	}

	private void setFormEnabled(boolean enabled) {
		if (enabled) {
			progressView.setVisibility(View.GONE);
		} else {
			progressView.setVisibility(View.VISIBLE);
		}
		for (EditText editText : editTexts) {
			editText.setEnabled(enabled);
		}
		loginButton.setEnabled(enabled);
	}

	/**
	 * Attempt to login
	 */
	final void attemptLogin() {

		// check if all the fields are filled
		for (EditText input : editTexts) {
			// Any empty visible field aborts before the form is disabled, so no request is sent.
			if (input.getText().length() == 0) {
				SuperToastFactory.createWarningToast(getActivity(), getActivity().getString(R.string.error_not_all_field_are_filled)).show();
				return;
			}
		}

		// turn off fields/button and show progress view
		setFormEnabled(false);

		// Each field's tag is its key in the credentials map. Tags must be non-null, and fields
		// sharing a tag overwrite each other.
		Map<String, String> data = new HashMap<>(editTexts.size());

		for (EditText input : editTexts) {
			data.put(input.getTag().toString(), input.getText().toString());
		}

		login(data);
	}

	/**
	 * Callback method to fire when log-in was successful
	 */
	final void onLoginSucceeded() {
		// Sticky, so subscribers that register after this activity finishes still receive the
		// event.
		PritenixPreferences.setLoadedDocumentsForFirstTime(PritenixCoreApplication.getInstance(), true);
		EventBus.getDefault().postSticky(new LoginSuccessfulEvent());
		// The user may have left the screen while the request ran; there is nothing to finish then.
		if (getActivity() != null) {
			getActivity().finish();
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Inflate the layout for this fragment
		View rootView = inflater.inflate(R.layout.fragment_login, container, false);

		// Replaced with fields from the freshly inflated layout, because the view can be
		// recreated.
		editTexts.clear();
		editTexts = collectEditTexts(rootView);

		// get progress view
		progressView = rootView.findViewById(R.id.progress);
		// find login button
		loginButton = (Button) rootView.findViewById(R.id.login_button);
		loginButton.setOnClickListener(new LoginButtonClickListener(this));
		// find password field
		passwordField = (EditText) rootView.findViewById(R.id.login_password);
		forgottenPasswordView = rootView.findViewById(R.id.text_view_forgotten_password);
		String uri = getActivity().getString(R.string.forgottenPasswordUri);
		// The forgotten-password link is only shown and wired when the URI resource is non-empty.
		if (!uri.isEmpty()) {
			forgottenPasswordView.setVisibility(View.VISIBLE);
			forgottenPasswordView.setOnClickListener(new ForgottenPasswordClickListener(this, uri));
		}

		TextView customLoginMessageView = (TextView) rootView.findViewById(R.id.custom_login_message);
		// Shown only when the layout gives the message non-empty text.
		if (customLoginMessageView.getText().length() != 0) {
			customLoginMessageView.setVisibility(View.VISIBLE);
		}

		return rootView;
	}
}
