package com.renteto.slitherlink.common;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

/**
 * The purchasable parts of the game. A subclass talks to the store; this class keeps one state per
 * variant type, persists owned purchases in the app prefs and tells listeners about changes.
 */
public abstract class GameVariant {
  public enum VariantType { BASE_GAME, GRID_SNOWFLAKE }

  public interface StateListener {
    void onStateChanged(VariantState state, boolean isUnlocked);
  }

  /**
   * One product. The saved data (token, json, signature) marks it owned and survives restarts;
   * price, title, description and the store's details object are kept in memory only.
   */
  public class VariantState {
    private final String name;
    private String cachedData;
    private String restoreData;
    private String tempData;
    private Object tag;

    private VariantState(String name) {
      this.name = name;
    }

    public void save(String token, String json, String signature) {
      prefs.edit()
          .putString("variant_" + name + "_token", token)
          .putString("variant_" + name + "_json", json)
          .putString("variant_" + name + "_signature", signature)
          .apply();
    }

    public void clearSaved() {
      prefs.edit()
          .remove("variant_" + name + "_token")
          .remove("variant_" + name + "_json")
          .remove("variant_" + name + "_signature")
          .apply();
    }

    public boolean hasSavedData() {
      return getSavedData() != null;
    }

    /** The purchase token, or null when not owned. */
    public String getSavedData() {
      return prefs.getString("variant_" + name + "_token", null);
    }

    public void setCachedData(String price) { cachedData = price; }
    public String getCachedData() { return cachedData; }
    public void setRestoreData(String title) { restoreData = title; }
    public String getRestoreData() { return restoreData; }
    public void setTempData(String description) { tempData = description; }
    public void setTag(Object details) { tag = details; }
    public Object getTag() { return tag; }

    /** False until price, title and details have arrived, and false once owned. */
    public boolean isPurchasable() {
      return cachedData != null && restoreData != null && tag != null && !hasSavedData();
    }

    @Override public String toString() {
      return name;
    }
  }

  private final SharedPreferences prefs;
  private final Map<VariantType, VariantState> states = new EnumMap<VariantType, VariantState>(VariantType.class);
  private final List<StateListener> listeners = new ArrayList<StateListener>();
  private boolean newUnlock = false;

  protected GameVariant(Context context) {
    prefs = context.getSharedPreferences("shprefs", Context.MODE_PRIVATE);
    for (VariantType type : VariantType.values()) {
      states.put(type, new VariantState(getStateName(type)));
    }
  }

  /** Null for null: a tiling without a product. */
  public VariantState getState(VariantType type) {
    return type == null ? null : states.get(type);
  }

  /** Owned: the state has saved purchase data. */
  public boolean isStateActive(VariantType type) {
    final VariantState state = getState(type);
    return state != null && state.hasSavedData();
  }

  public boolean isReady() {
    return isAvailable();
  }

  /** showDetails consumes a purchase (a debugging path), so it is never offered. */
  public boolean canShowDetails() {
    return false;
  }

  public void showDetails(VariantState state, Activity activity) {
    openState(state, activity);
  }

  public boolean purchase(VariantState state, Activity activity) {
    return tryOpenState(state, activity);
  }

  /** True once for an unlock that arrived while no listener was registered. */
  public boolean hasNewUnlock() {
    final boolean result = newUnlock;
    newUnlock = false;
    return result;
  }

  public void addListener(StateListener listener) {
    listeners.add(listener);
  }

  public void removeListener(StateListener listener) {
    listeners.remove(listener);
  }

  protected VariantState findStateByName(String productId) {
    for (VariantState state : states.values()) {
      if (productId.equals(state.name)) {
        return state;
      }
    }
    return null;
  }

  protected void notifyListeners(VariantState state) {
    final boolean unlocked = state.hasSavedData();
    if (unlocked && listeners.isEmpty()) {
      newUnlock = true;
    }
    for (StateListener listener : listeners) {
      listener.onStateChanged(state, unlocked);
    }
  }

  protected abstract String getStateName(VariantType type);
  protected abstract boolean isAvailable();
  public abstract void openState(VariantState state, Activity activity);
  public abstract boolean tryOpenState(VariantState state, Activity activity);
}
