// Stand-in for the app rater library's store interface, which no registry here serves.
package org.codechimp.apprater;

import android.content.Context;
import android.net.Uri;

public interface Market {
    Uri getMarketURI(Context context);
}
