package com.zallanex.expandablelayout;

public final class R {
    private R() {
    }

    public static final class attr {
        public static final int expDuration = 2130968812;
        public static final int expExpandScrollTogether = 2130968813;
        public static final int expWithParentScroll = 2130968814;
        public static final int layoutManager = 2130968910;
        public static final int reverseLayout = 2130969090;
        public static final int spanCount = 2130969130;
        public static final int stackFromEnd = 2130969138;

        private attr() {
        }
    }

    public static final class dimen {
        public static final int item_touch_helper_max_drag_scroll_per_frame = 2131165330;
        public static final int item_touch_helper_swipe_escape_max_velocity = 2131165331;
        public static final int item_touch_helper_swipe_escape_velocity = 2131165332;

        private dimen() {
        }
    }

    public static final class id {
        public static final int item_touch_helper_previous_elevation = 2131362019;

        private id() {
        }
    }

    public static final class string {
        public static final int app_name = 2131755050;

        private string() {
        }
    }

    public static final class styleable {
        public static final int ExpandableLayout_expDuration = 0;
        public static final int ExpandableLayout_expExpandScrollTogether = 1;
        public static final int ExpandableLayout_expWithParentScroll = 2;
        public static final int[] ExpandableLayout = new int[]{R.attr.expDuration, R.attr.expExpandScrollTogether, R.attr.expWithParentScroll};
        public static final int RecyclerView_android_descendantFocusability = 1;
        public static final int RecyclerView_android_orientation = 0;
        public static final int RecyclerView_fastScrollEnabled = 2;
        public static final int RecyclerView_fastScrollHorizontalThumbDrawable = 3;
        public static final int RecyclerView_fastScrollHorizontalTrackDrawable = 4;
        public static final int RecyclerView_fastScrollVerticalThumbDrawable = 5;
        public static final int RecyclerView_fastScrollVerticalTrackDrawable = 6;
        public static final int RecyclerView_layoutManager = 7;
        public static final int RecyclerView_reverseLayout = 8;
        public static final int RecyclerView_spanCount = 9;
        public static final int RecyclerView_stackFromEnd = 10;
        public static final int[] RecyclerView = new int[]{16842948, 16842993, 2130968832, 2130968833, 2130968834, 2130968835, 2130968836, R.attr.layoutManager, R.attr.reverseLayout, R.attr.spanCount, R.attr.stackFromEnd};

        private styleable() {
        }
    }
}
