// Stand-in for q.rorbin.badgeview.Badge (library "BadgeView" by qstumn/rorbin, not served here):
// the interface the app keeps its badges as. Only the members the app calls, plus getBadgeNumber
// so the shown number can be read back.
package q.rorbin.badgeview;

import android.view.View;

public interface Badge {

    Badge bindTarget(View targetView);

    Badge setBadgeNumber(int badgeNum);

    int getBadgeNumber();
}
