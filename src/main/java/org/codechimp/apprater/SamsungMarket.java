/*
 * Builds a samsungapps product-details Uri from the running app's package name.
 */
package org.codechimp.apprater;

import android.content.Context;
import android.net.Uri;

public class SamsungMarket implements Market
{
  @Override
  public Uri getMarketURI(Context context)
  {
    return Uri.parse("samsungapps://ProductDetail/" + context.getPackageName());
  }
}
