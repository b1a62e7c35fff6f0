/*
 * A LinearLayout that initialize() links, once inflated, to its rows and to every descendant whose
 * id maps to a CommandType. Callers then attach listeners, set the bar's position, switch rows and
 * update button states. Every visibility change goes through setVisibility, which does nothing
 * when the view is already in that state and animates only when animation is on and the view is
 * attached to a window. initialize must run before any other method, because the row fields and
 * commandViews stay empty until then.
 */
package com.norvovik.powergrasp;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.LinearLayout;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * The bar of command buttons of a browser panel (panel_bar): the main row while browsing, the
 * operations row in selection mode and the aux row shown on request. It also holds
 * panel_switcher_top, where the selector modes put their pick button.
 */
public class PanelSwitcher extends LinearLayout {

    /** Where the bar lies: above or below the list on a phone, beside it on a tablet. */
    public enum Position {
        TOP, BOTTOM, LEFT, RIGHT
    }

    public enum PanelType {
        MAIN, OPERATIONS
    }

    /**
     * Filled depth-first by collectCommandViews.
     */
    private final List<View> commandViews = new ArrayList<View>();
    private ViewGroup rows;
    private View mainRow;
    private View operationsRow;
    private View auxRow;
    private View bar;
    /**
     * Stays TOP until setLocation is called; it also decides between the horizontal and vertical
     * aux animations.
     */
    private Position location = Position.TOP;
    private boolean useAnimation;

    public PanelSwitcher(Context context) {
        super(context);
    }

    public PanelSwitcher(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Finds the rows and every view whose id is a command's button id.
     */
    public void initialize() {
        bar = findViewById(R.id.panel_bar);
        rows = (ViewGroup) findViewById(R.id.panel_rows);
        mainRow = findViewById(R.id.panel_row_main);
        operationsRow = findViewById(R.id.panel_row_operations);
        auxRow = findViewById(R.id.panel_row_aux);
        // Cleared first, so calling initialize again does not add views twice.
        commandViews.clear();
        collectCommandViews(this);
    }

    private void collectCommandViews(View view) {
        // A view counts when its id names a command under either lookup, the plain one or the
        // long-press one.
        if (CommandType.fromViewId(view.getId(), false) != null
                || CommandType.fromViewId(view.getId(), true) != null) {
            commandViews.add(view);
        }
        // The walk covers the whole subtree, so command views outside panel_bar, such as the pick
        // button, are collected too.
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collectCommandViews(((ViewGroup) view).getChildAt(i));
            }
        }
    }

    public void setOnButtonClickListener(View.OnClickListener listener) {
        for (View view : commandViews) {
            view.setOnClickListener(listener);
        }
    }

    /** Only buttons with a long-press command get the listener. */
    public void setOnButtonLongClickListener(View.OnLongClickListener listener) {
        for (View view : commandViews) {
            if (CommandType.fromViewId(view.getId(), true) != null) {
                view.setOnLongClickListener(listener);
            }
        }
    }

    /**
     * Orders the rows so that the main row lies next to the edge of the screen the bar is on and
     * the others open towards the list.
     */
    public void setLocation(Position location) {
        this.location = location;
        // Example: BOTTOM orders the rows aux, operations, main, so main sits at the bottom edge;
        // TOP orders them main, operations, aux. The same three views are removed and added again
        // each time.
        boolean fromEnd = location == Position.BOTTOM || location == Position.RIGHT;
        rows.removeAllViews();
        rows.addView(fromEnd ? auxRow : mainRow);
        rows.addView(operationsRow);
        rows.addView(fromEnd ? mainRow : auxRow);
    }

    public void setUseAnimation(boolean useAnimation) {
        this.useAnimation = useAnimation;
    }

    public boolean isAuxRowVisible() {
        return auxRow.getVisibility() == View.VISIBLE;
    }

    public void setAuxRowVisible(boolean visible) {
        // Returning early here keeps an animation from restarting when nothing changes.
        if (visible == isAuxRowVisible()) {
            return;
        }
        // A bar at the side gets the horizontal animations; a bar at the top or bottom gets the
        // vertical ones.
        boolean beside = location == Position.LEFT || location == Position.RIGHT;
        setVisibility(auxRow, visible, visible
                ? (beside ? R.anim.panel_aux_expand_hor : R.anim.panel_aux_expand_vert)
                : (beside ? R.anim.panel_aux_contract_hor : R.anim.panel_aux_contract_vert));
    }

    /**
     * Shows the main row or the operations row in place of the other.
     *
     * @param anchor the view that asked for the change, possibly null
     */
    public void showPanel(PanelType type, View anchor) {
        // Both rows are set on each call; setVisibility leaves alone the row already in the asked
        // state.
        setVisibility(mainRow, type == PanelType.MAIN,
                type == PanelType.MAIN ? R.anim.panel_prim_op_in : R.anim.panel_prim_op_out);
        setVisibility(operationsRow, type == PanelType.OPERATIONS,
                type == PanelType.OPERATIONS ? R.anim.panel_prim_op_in : R.anim.panel_prim_op_out);
    }

    /**
     * Shows, disables or hides the buttons of the bar by the availability of their commands. A
     * command button outside the bar (the pick button) is only enabled or disabled, since its
     * mode decides whether it is shown.
     */
    public void setCommandAvailability(Map availability) {
        for (View view : commandViews) {
            // Views are keyed by their plain-click command. A view with no entry in availability
            // gets a null state, so it is disabled but stays visible.
            CommandType type = CommandType.fromViewId(view.getId(), false);
            Object state = availability.get(type);
            view.setEnabled(state == CommandType.Availability.ENABLED);
            if (isDescendant(view, bar)) {
                setVisibility(view, state != CommandType.Availability.GONE,
                        state != CommandType.Availability.GONE ? R.anim.button_in : R.anim.button_out);
            }
        }
    }

    private static boolean isDescendant(View view, View ancestor) {
        // Climbs parents until one is not a View, as at the top of the hierarchy, or is null.
        for (View v = view; v != null; v = v.getParent() instanceof View ? (View) v.getParent() : null) {
            if (v == ancestor) {
                return true;
            }
        }
        return false;
    }

    private void setVisibility(View view, boolean visible, int animationId) {
        int visibility = visible ? View.VISIBLE : View.GONE;
        if (view.getVisibility() != visibility) {
            view.setVisibility(visibility);
            // A null window token means the view is not attached yet, as during the first setup,
            // so the change is made without animation.
            if (useAnimation && getWindowToken() != null) {
                view.startAnimation(AnimationUtils.loadAnimation(getContext(), animationId));
            }
        }
    }
}
