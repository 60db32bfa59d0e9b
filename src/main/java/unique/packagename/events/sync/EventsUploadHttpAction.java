/*
 * Turns the collector's pending changes into one UTF-8 form posted to events/upload. Thread items
 * are split by action into the archive and unarchive fields, each written as type:number.
 */
package unique.packagename.events.sync;

import android.text.TextUtils;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.entity.StringEntity;
import org.apache.http.message.BasicNameValuePair;

import unique.packagename.http.AuthorizedHttpAction;
import unique.packagename.version.VParameters;

/**
 * POST events/upload, a form: delete, star and unstar hold source ids, archive and unarchive
 * threads as type:number, each list joined by commas.
 */
public class EventsUploadHttpAction extends AuthorizedHttpAction {

	private final EventsIdCollector mCollector;

	public EventsUploadHttpAction(EventsIdCollector collector) {
		mCollector = collector;
	}

	@Override
	public StringEntity getRequestBody() {
		List<String> archive = new ArrayList<String>();
		List<String> unarchive = new ArrayList<String>();
		// Action 1 goes to archive and any other value to unarchive; e.g. type 2, action 1, number
		// 123 gives archive "2:123".
		for (EventsIdCollector.Item item : mCollector.thItems) {
			(item.action == 1 ? archive : unarchive).add(item.type + ":" + item.number);
		}
		List<NameValuePair> form = new ArrayList<NameValuePair>();
		// All five fields are always sent. Ids are joined with commas, e.g. [5, 9] becomes "5,9",
		// and an empty list gives an empty value rather than a missing field.
		form.add(new BasicNameValuePair("delete", TextUtils.join(",", mCollector.idsToDelete)));
		form.add(new BasicNameValuePair("star", TextUtils.join(",", mCollector.idsToStarred)));
		form.add(new BasicNameValuePair("unstar", TextUtils.join(",", mCollector.idsToUnStarred)));
		form.add(new BasicNameValuePair("archive", TextUtils.join(",", archive)));
		form.add(new BasicNameValuePair("unarchive", TextUtils.join(",", unarchive)));
		// Form encoding keeps commas and colons in the values from being read as field separators.
		return new UrlEncodedFormEntity(form, StandardCharsets.UTF_8);
	}

	@Override
	public String getUrl() {
		return VParameters.VIPPIE_WEB_SERVER + "events/upload";
	}

	@Override
	public HttpMethod getHttpMethod() {
		return HttpMethod.POST;
	}
}
