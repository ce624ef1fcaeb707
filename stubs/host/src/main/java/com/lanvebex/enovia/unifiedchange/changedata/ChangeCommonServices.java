/* Stand-in for the host's change notices: a bundle text naming the change object. */
package com.lanvebex.enovia.unifiedchange.changedata;

import com.matrixone.apps.domain.util.EnoviaResourceBundle;

import java.text.MessageFormat;

import matrix.db.BusinessObject;
import matrix.db.Context;

public class ChangeCommonServices {

    /** The text's {0} is the object's name. */
    public static String getFormattedNoticeFromChangeObjectId(Context context, String id, String bundle, String key) {
        return MessageFormat.format(EnoviaResourceBundle.getProperty(context, bundle, context.getLocale(), key),
                new BusinessObject(id).select(context, "name"));
    }
}
