/*
 * Static helpers for Android views: building `ViewOperator` wrappers, naming views for logs,
 * dumping view trees, searching by keyed tag, deferring work, and small layout and visibility
 * checks. The id-based `viewop` factories share one main-thread cache, `activeOperators`, that
 * `findActiveOperator` reads and `addActiveOperator` fills. Names for operators and logs come from
 * the `getViewName` overloads, which strip the resource prefix or fall back to class names and hex
 * ids. Deferred work goes through `postOrCleanup`, which hands the runnable to an `ActivityBase`
 * when the view's context is one, so `cleanupPosts` can later drop it. The deprecated setters and
 * getters at the end only forward to an uncached operator from `viewop(View)`.
 */
package com.brisalio.util;

import android.app.Activity;
import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.content.res.XmlResourceParser;
import android.graphics.Rect;
import android.os.Build;
import android.os.Looper;
import android.util.Log;
import android.util.Pair;
import android.view.View;
import android.view.ViewGroup;

import com.google.common.base.Joiner;
import com.google.common.collect.HashMultimap;
import com.google.common.collect.Lists;
import com.google.common.collect.Multimap;
import com.google.common.collect.Sets;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.regex.Pattern;

import org.xmlpull.v1.XmlPullParserException;

public abstract class ViewUtils {
  /**
   * Greedy, so everything up to the last ":id/" is removed, e.g. "com.example:id/order_button"
   * becomes "order_button".
   */
  private static final Pattern resourceNamePrefix = Pattern.compile(".*:id/");

  /**
   * Holds runnables in a set and empties it when the view leaves its window, so the set stops
   * referencing them after detachment.
   */
  private static class CleanupView extends View {
    private final Set<Runnable> postRunnables = Sets.newHashSet();

    public CleanupView(Context context) {
      super(context);
    }

    void addPost(Runnable runnable) {
      this.postRunnables.add(runnable);
    }

    public void removePost(Runnable runnable) {
      this.postRunnables.remove(runnable);
    }

    @Override
    protected void onDetachedFromWindow() {
      this.postRunnables.clear();
      super.onDetachedFromWindow();
    }
  }

  /**
   * Factory for a {@link ViewOperator} given a local view context.
   * @param v The view that is its own local context (e.g. a header section with an order button,
   *      where the order button's context is the head section itself).
   * @param id The id of the subview in the local context.
   * @return A {@link ViewOperator} for the indicated {@code id} within the view context {@code v}.
   */
  public static ViewOperator viewop(View v, int id) {
    // Operators are reused per (v, id) while the cached pair is still reachable (and its view is
    // still the one under v). A null v is a
    // valid key and yields an operator over a null view.
    ViewOperator viewop = findActiveOperator(v, id);
    // A container whose content was replaced (the loader's shared dialog) holds a new view there.
    if (viewop == null || (v != null && viewop.view != v.findViewById(id))) {
      // Both branches build "context::child", so operators in logs show where the child was looked
      // up.
      String viewName = null;
      // In the layout editor, resource names are not resolved; the raw ids are joined as decimal
      // numbers instead.
      if (v != null && v.isInEditMode()) {
        viewName = String.format("%s::%s",
            String.valueOf(v.getId()),
            String.valueOf(id));
      } else {
        // With a null v the context part is "<null>" and the child part is the decimal id, because
        // `getViewName(View, int)` would dereference v.
        viewName = String.format("%s::%s",
            getViewName(v),
            v == null ? String.valueOf(id) : getViewName(v, id));
      }
      // A null v gives an operator over a null view; a child that v does not contain also gives a
      // null view.
      viewop = ViewOperator.of(v == null ? null : v.<View>findViewById(id), viewName);
      // Each miss adds a new cache entry; an entry is never replaced, and stale ones leave only
      // when their weak reference clears.
      addActiveOperator(v, id, viewop);
    }
    return viewop;
  }

  /**
   * Factory for a {@link ViewOperator} given a local context.
   * @param activity The activity that is its own local context (e.g. a dialog with an order button,
   *      where the order button's context is the activity itself).
   * @param id The id of the subview in the local context.
   * @return A {@link ViewOperator} for the indicated {@code id} within the activity context {@code activity}.
   */
  public static ViewOperator viewop(Activity activity, int id) {
    // Unlike the View overload, a cached operator is returned as is, without resolving the id
    // again against the activity.
    ViewOperator viewop = findActiveOperator(activity, id);
    if (viewop == null) {
      // Names look like "OrderActivity::order_button", or "<null>::<decimal id>" when activity is
      // null.
      String viewName = String.format("%s::%s",
          activity == null ? "<null>" : activity.getClass().getSimpleName(),
              activity == null ? String.valueOf(id) : getViewName(activity, id));
      viewop = ViewOperator.of(activity == null ? null : activity.<View>findViewById(id), viewName);
      addActiveOperator(activity, id, viewop);
    }
    return viewop;
  }

  /**
   * No cache here: each call builds a new operator named after the view itself.
   */
  public static ViewOperator viewop(View v) {
    return ViewOperator.of(v, getViewName(v));
  }

  /**
   * Walks from v up through each View parent, inserting each entry at the front, so the result
   * reads root first, e.g. "root()::list(layoutRequested)::order_button(!shown, tag=x)". Flags
   * that need a newer API level are skipped on older devices.
   */
  public static String getViewPath(View v) {
    if (v == null) return "<null>";

    StringBuilder buf = new StringBuilder();
    List<String> flags = Lists.newLinkedList();

    while (v != null) {
      if (buf.length() > 0) buf.insert(0, "::");

      // The one list is reused for every ancestor, so it must be emptied before collecting that
      // ancestor's flags.
      flags.clear();
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT && !v.isLaidOut()) flags.add("!laidOut");
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT && !v.isAttachedToWindow()) flags.add("!attached");
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB && v.isDirty()) flags.add("dirty");
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2 && v.isInLayout()) flags.add("inLayout");
      if (v.isLayoutRequested()) flags.add("layoutRequested");
      if (!v.isShown()) flags.add("!shown");
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB && v.getAlpha() != 1) flags.add("alpha=" + v.getAlpha());
      if (v.getTag() != null) flags.add("tag=" + v.getTag());
      if (v.getContentDescription() != null) flags.add("desc=" + v.getContentDescription());

      buf.insert(0, StringUtils.strf("%s(%s)", getViewName(v), Joiner.on(", ").join(flags)));
      // The climb stops at the first parent that is not a View, such as the view root, so that
      // object never appears.
      if (v.getParent() instanceof View) {
        v = (View) v.getParent();
      } else {
        v = null;
      }
    }

    return buf.toString();
  }

  public static String getViewName(View v) {
    if (v == null) return "<null>";

    try {
      // Id 0 and NO_ID (-1) have no resource name, and edit mode cannot resolve one, so those
      // cases fall through to the class name.
      if (!v.isInEditMode() && v.getId() != 0 && v.getId() != View.NO_ID) {
        return resourceNamePrefix.matcher(v.getResources().getResourceName(v.getId()))
            .replaceFirst("");
      }
    } catch (Resources.NotFoundException e) {
    }
    // Also reached when the id has no resource entry, since the `NotFoundException` is swallowed.
    return StringUtils.strf("%s",  v.getClass().getSimpleName());
  }

  /**
   * v must be non-null, since edit mode is checked on it; the fallback, e.g. "header::#7f0a0012"
   * for a parent named "header" and id 0x7f0a0012, puts the parent's name before the hex id.
   */
  public static String getViewName(View v, int id) {
    try {
      if (!v.isInEditMode() && id != 0 && id != View.NO_ID) {
        return v.getResources().getResourceName(id).replaceFirst(".*:id/", "");
      }
    } catch (Resources.NotFoundException e) {
    }
    return StringUtils.strf("%s::#%x",  getViewName(v), id);
  }

  /**
   * Same as the View overload but with no edit-mode check, and with the context's class name used
   * in the fallback.
   */
  public static String getViewName(Context c, int id) {
    try {
      if (id != 0 && id != View.NO_ID) {
        return c.getResources().getResourceName(id).replaceFirst(".*:id/", "");
      }
    } catch (Resources.NotFoundException e) {
    }
    return StringUtils.strf("%s::#%x",  c.getClass().getSimpleName(), id);
  }


  /**
   * Keyed by child id; each value is a weak reference to a (context, operator) pair.
   * `WeakReference` compares by identity, so every put adds a new entry even for an existing
   * (context, id).
   */
  private static final Multimap<Integer, WeakReference<Pair<Object, ViewOperator>>> activeOperators = HashMultimap.create();

  private static ViewOperator findActiveOperator(Object context, int id) {
    // The cache is only read and written from the main thread; any other thread gets an
    // `IllegalStateException` before the lock is taken.
    if (Looper.myLooper() != Looper.getMainLooper()) throw new IllegalStateException("Must be on the main thread.");
    synchronized (activeOperators) {
      // Cleared references found while scanning this id's entries are removed in place through the
      // iterator, which shrinks the cache as a side effect of lookups.
      for (Iterator<WeakReference<Pair<Object, ViewOperator>>> iter = activeOperators.get(id).iterator(); iter.hasNext(); ) {
        WeakReference<Pair<Object, ViewOperator>> ref = iter.next();
        Pair<Object, ViewOperator> pair = ref.get();
        if (pair == null) {
          iter.remove();
        } else if (pair.first == context) {
          return pair.second;
        }
      }
    }
    return null;
  }

  private static void addActiveOperator(Object context, int id, ViewOperator viewop) {
    if (Looper.myLooper() != Looper.getMainLooper()) throw new IllegalStateException("Must be on the main thread.");
    synchronized (activeOperators) {
      activeOperators.put(id, new WeakReference<Pair<Object, ViewOperator>>(new Pair<Object, ViewOperator>(context, viewop)));
    }
  }

  public static void printChildHierarchy(View v) {
    printChildHierarchy(v, 0, true, false);
  }

  /**
   * Logs one line per view, depth first, indented two spaces per level. The starter shows the
   * view's position: "/" for a root with children, "[" for a root with none, "\\" for a childless
   * last child, and "|" otherwise.
   */
  private static void printChildHierarchy(View v, int depth, boolean first, boolean last) {
    String starter = "|";
    if (first) {
      starter = v instanceof ViewGroup && ((ViewGroup) v).getChildCount() > 0 ? "/" : "[";
    } else if (last) {
      if (!(v instanceof ViewGroup) || ((ViewGroup) v).getChildCount() <= 0) {
        starter = "\\";
      }
    }

    StringBuilder buf = new StringBuilder();
    for (int i = 0; i < depth; i++) {
      buf.append("  ");
    }

    Log.d("ViewUtils", String.format("%s %s%s - %s %s", starter, buf, ViewUtils.getViewName(v), v.getContentDescription(), v.toString()));

    if (v instanceof ViewGroup) {
      for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
        printChildHierarchy(((ViewGroup) v).getChildAt(i), depth + 1, false, i == ((ViewGroup) v).getChildCount() - 1);
      }
    }
  }

  public static void printParentHierarchy(View v) {
    printParentHierarchy(v, 0, true);
  }

  /**
   * Logs v and then each View ancestor, one level deeper each time. "/" marks a start that has a
   * View parent, "[" a start with none, "\\" the topmost View, and "|" the views in between.
   */
  private static void printParentHierarchy(View v, int depth, boolean first) {
    String starter = "|";
    if (first) {
      starter = v.getParent() instanceof View ? "/" : "[";
    } else if (!(v.getParent() instanceof View)) {
      starter = "\\";
    }

    StringBuilder buf = new StringBuilder();
    for (int i = 0; i < depth; i++) {
      buf.append("  ");
    }

    Log.d("ViewUtils", String.format("%s %s%s - %s %s", starter, buf, ViewUtils.getViewName(v), v.getContentDescription(), v.toString()));

    if (v.getParent() instanceof View) {
      printParentHierarchy((View) v.getParent(), depth + 1, false);
    }
  }

  /**
   * Prints only for views whose tag is a String starting with "debug", e.g. tag "debugHeader" on a
   * `FrameLayout` gives "[FrameLayout:debugHeader] message".
   */
  public static void printIfDebugTag(View view, String format, Object... args) {
    if (view.getTag() instanceof String) {
      String tag = (String) view.getTag();
      if (tag.startsWith("debug")) {
        Debug.print(String.format(Locale.US, "[%s:%s] %s", view.getClass().getSimpleName(), view.getTag(), String.format(format, args)));
      }
    }
  }

  /**
   * Depth-first, pre-order search comparing the tag stored under keyId with key; root itself is
   * returned if it matches. The cast to V is unchecked, so a wrong V only fails where the caller
   * uses the result.
   */
  public static <V extends View> V findViewWithTag(View root, int keyId, Object key) {
    if (!ObjectUtils.isEqual(key, root.getTag(keyId))) {
      if (root instanceof ViewGroup) {
        ViewGroup n = (ViewGroup) root;
        int count = n.getChildCount();
        for (int i = 0; i < count; i++) {
          @SuppressWarnings("unchecked")
          V v = (V) findViewWithTag(n.getChildAt(i), keyId, key);
          if (v != null) {
            return v;
          }
        }
      }
      return null;
    }
    @SuppressWarnings("unchecked")
    V cast = (V) root;
    return cast;
  }

  /**
   * Posts a layout request for the given view.
   */
  public static boolean postRequestLayout(final View view) {
    // Posted with no delay, so the layout request runs on a later pass of the view's message
    // queue; returns false for a null view.
    return postOrCleanup(view, new Runnable() {
      @Override
      public void run() {
        view.requestLayout();
      }
    });
  }

  /**
   * A null view posts nothing and returns false. Without an `ActivityBase` context the action is
   * posted straight on the view and cannot be removed later through `cleanupPosts`, hence the
   * warning.
   */
  public static boolean postOrCleanup(View v, final Runnable action, int delay) {
    if (v == null) return false;

    if (!(v.getContext() instanceof ActivityBase)) {
      Log.w("ViewUtils", "callback posted without cleanup for view: " + ViewUtils.getViewName(v));
      return v.postDelayed(action, delay);
    }

    ActivityBase activity = (ActivityBase) v.getContext();
    return activity.postOrCleanup(v, action, delay);
  }

  public static boolean postOrCleanup(View v, final Runnable action) {
    return postOrCleanup(v, action, 0);
  }

  /**
   * Returns true only when an `ActivityBase` was asked to drop the view's posts; otherwise nothing
   * is done.
   */
  public static boolean cleanupPosts(View v) {
    if (v != null) {
      if (v.getContext() instanceof ActivityBase) {
        ActivityBase activity = (ActivityBase) v.getContext();
        activity.cleanupPosts(v);
        return true;
      }
    }
    return false;
  }

  /**
   * The posted runnable holds this reference, so the action stays reachable for as long as the
   * post is pending, while the view itself is held only weakly.
   */
  private static class WeakActionReference<V extends View> extends WeakReference<V> {
    @SuppressWarnings("unused") // Need to have a strong reference until the post completes.
    private final WeakRunnable<V> action;

    public WeakActionReference(V referent, WeakRunnable<V> action) {
      super(referent);
      this.action = action;
    }
  }

  /**
   * The args array is kept for subclasses to read in run.
   */
  public static abstract class WeakRunnable<V extends View> implements Threading.Task<V> {
    protected final Object[] args;

    protected WeakRunnable(Object... args) {
      this.args = args;
    }

    /**
     * The returned runnable skips the call once the view has been collected or has no handler,
     * which is the case when it is not attached to a window. Any throwable is handed to
     * `Debug.throwIfDebug`.
     */
    public Runnable runnable(V view) {
      final WeakReference<V> weakViewRef = new WeakActionReference<V>(view, this);
      return new Runnable() {
        @Override
        public void run() {
          try {
            V v = weakViewRef.get();
            if (v != null && v.getHandler() != null) WeakRunnable.this.run(v);
          } catch (Throwable t) {
            Debug.throwIfDebug(t);
          }
        }
      };
    }

    @Override
    public abstract void run(V v);
  }

  /**
   * Requests layout on every descendant, recursing into nested groups; the given group itself is
   * not asked.
   */
  public static void requestLayoutAllChildren(ViewGroup view) {
    for (int v = 0; v < view.getChildCount(); v++) {
      View child = view.getChildAt(v);
      child.requestLayout();
      if (child instanceof ViewGroup) {
        requestLayoutAllChildren((ViewGroup) child);
      }
    }
  }

  /**
   * Returns null when the XML cannot be parsed or read, after printing the stack trace. The parser
   * is closed in every case.
   */
  public static ColorStateList colorsFromResource(int resId, Resources resources) {
    ColorStateList colors = null;
    XmlResourceParser parser = null;
    try {
      parser = resources.getXml(resId);
      colors = ColorStateList.createFromXml(resources, parser);
    } catch (XmlPullParserException e) {
      e.printStackTrace();
    } catch (IOException e) {
      e.printStackTrace();
    } finally {
      if (parser != null) parser.close();
    }

    return colors;
  }

  /**
   * Sets rect and returns true only when a side differs; e.g. rect (0, 0, 10, 10) given the same
   * four values stays as it is and returns false.
   */
  public static boolean updateRect(Rect rect, int l, int t, int r, int b) {
    if (rect.left != l || rect.top != t || rect.right != r || rect.bottom != b) {
      rect.set(l, t, r, b);
      return true;
    }
    return false;
  }

  /**
   * Decodes the mode bits and size of a measure spec, e.g. an exact spec of 100 px gives
   * "EXACTLY:100".
   */
  public static String measureSpecToString(int spec) {
    if (View.MeasureSpec.getMode(spec) == View.MeasureSpec.EXACTLY) {
      return "EXACTLY:" + View.MeasureSpec.getSize(spec);
    } else if (View.MeasureSpec.getMode(spec) == View.MeasureSpec.AT_MOST) {
      return "AT_MOST:" + View.MeasureSpec.getSize(spec);
    } else if (View.MeasureSpec.getMode(spec) == View.MeasureSpec.UNSPECIFIED) {
      return "UNSPECIFIED:" + View.MeasureSpec.getSize(spec);
    }
    return "UNKNOWN:" + View.MeasureSpec.getSize(spec);
  }

  public static boolean isVisibleToUser(View v) {
    return isVisibleToUser(v, true, true);
  }

  /**
   * GONE on the view or its window always counts as hidden; INVISIBLE and zero alpha count only
   * when their flags say so. The check then climbs through View parents and is true only once it
   * reaches a parent that is not a View.
   */
  public static boolean isVisibleToUser(View v, boolean invisibleIsGone, boolean noalphaIsGone) {
    if (v.getVisibility() == View.GONE) return false;
    if (v.getWindowVisibility() == View.GONE) return false;
    if (invisibleIsGone && v.getVisibility() == View.INVISIBLE) return false;
    if (noalphaIsGone && Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB && v.getAlpha() == 0f) return false;
    if (v.getParent() instanceof View) return isVisibleToUser((View) v.getParent());
    return true;
  }


  /**
   * Each deprecated helper below builds an uncached operator for view and forwards to the matching
   * `ViewOperator` call. The setters report whether the operator saw a change.
   */
  @Deprecated
  public static boolean setPaddingLeft(View view, int pixelsLeft) {
    return viewop(view).setPaddingLeft(pixelsLeft).didChange();
  }
  
  @Deprecated
  public static boolean setPaddingTop(View view, int pixelsTop) {
    return viewop(view).setPaddingTop(pixelsTop).didChange();
  }
  
  @Deprecated
  public static boolean setPaddingRight(View view, int pixelsRight) {
    return viewop(view).setPaddingRight(pixelsRight).didChange();
  }
  
  @Deprecated
  public static boolean setPaddingBottom(View view, int pixelsBottom) {
    return viewop(view).setPaddingBottom(pixelsBottom).didChange();
  }
  
  @Deprecated
  public static int getMarginLeft(View view) {
    return viewop(view).getMarginLeft();
  }

  @Deprecated
  public static int getMarginTop(View view) {
    return viewop(view).getMarginTop();
  }

  @Deprecated
  public static int getMarginRight(View view) {
    return viewop(view).getMarginRight();
  }

  @Deprecated
  public static int getMarginBottom(View view) {
    return viewop(view).getMarginBottom();
  }

  @Deprecated
  public static boolean setMargin(View view, int marginPixels) {
    return viewop(view).setMargin(marginPixels).didChange();
  }

  @Deprecated
  public static boolean setMargin(View view, int marginPixels, boolean requestLayout) {
    return viewop(view).setMargin(marginPixels, requestLayout).didChange();
  }

  @Deprecated
  public static boolean setMarginLeft(View view, int margin) {
    return viewop(view).setMarginLeft(margin).didChange();
  }

  @Deprecated
  public static boolean setMarginLeft(View view, int margin, boolean requestLayout) {
    return viewop(view).setMarginLeft(margin, requestLayout).didChange();
  }

  @Deprecated
  public static boolean setMarginTop(View view, int margin) {
    return viewop(view).setMarginTop(margin).didChange();
  }

  @Deprecated
  public static boolean setMarginTop(View view, int margin, boolean requestLayout) {
    return viewop(view).setMarginTop(margin, requestLayout).didChange();
  }

  @Deprecated
  public static boolean setMarginRight(View view, int margin) {
    return viewop(view).setMarginRight(margin).didChange();
  }

  @Deprecated
  public static boolean setMarginRight(View view, int margin, boolean requestLayout) {
    return viewop(view).setMarginRight(margin, requestLayout).didChange();
  }

  @Deprecated
  public static boolean setMarginBottom(View view, int margin) {
    return viewop(view).setMarginBottom(margin).didChange();
  }

  @Deprecated
  public static boolean setMarginBottom(View view, int margin, boolean requestLayout) {
    return viewop(view).setMarginBottom(margin, requestLayout).didChange();
  }
  
  @Deprecated
  public static boolean setWidth(View view, int width) {
    return viewop(view).setLayoutWidth(width).didChange();
  }

  @Deprecated
  public static boolean setWidth(View view, int width, boolean requestLayout) {
    return viewop(view).setLayoutWidth(width, requestLayout).didChange();
  }

  @Deprecated
  public static boolean setHeight(View view, int height) {
    return viewop(view).setLayoutHeight(height).didChange();
  }

  @Deprecated
  public static boolean setHeight(View view, int height, boolean requestLayout) {
    return viewop(view).setLayoutHeight(height, requestLayout).didChange();
  }
}
