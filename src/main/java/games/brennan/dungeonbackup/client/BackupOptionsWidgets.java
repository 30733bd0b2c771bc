package games.brennan.dungeonbackup.client;

import games.brennan.dungeonbackup.api.BackupSettings;
import games.brennan.dungeonbackup.core.BackupArchiver;
import games.brennan.dungeonbackup.core.BackupMode;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.minecraft.client.Minecraft;
import net.minecraft.client.OptionInstance;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.CycleButton;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.screens.ConfirmScreen;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.CommonComponents;
import net.minecraft.network.chat.Component;
import net.minecraft.util.Mth;

/**
 * Builders for the three DungeonBackup option rows: the mode cycle, the per-version slider and the clear button.
 *
 * Each factory returns a fully-built widget the host screen just needs to position and register.
 */
public final class BackupOptionsWidgets {

  private static final String KEY_PREFIX = "gui.dungeonbackup.options.";
  public static final String KEY_MODE = KEY_PREFIX + "backups";
  public static final String KEY_PER_VERSION = KEY_PREFIX + "backups_per_version";
  public static final String KEY_CLEAR = KEY_PREFIX + "clear_backups";
  /** "Label: value" composition shared by the mode cycle and the per-version row; first argument the caption, second the value. */
  private static final String KEY_VALUE_ROW = KEY_PREFIX + "value_row";

  private BackupOptionsWidgets() {}

  // mode cycle

  /**
   * Build the external / instance / off cycle button. When the operator override locks the mode, the button is
   * disabled and its tooltip names the overriding mode.
   */
  public static CycleButton<BackupMode> modeButton(int width, int height) {
    CycleButton<BackupMode> button = CycleButton.<BackupMode>builder(BackupOptionsWidgets::modeLabel)
        .withValues(List.of(BackupMode.EXTERNAL, BackupMode.INSTANCE, BackupMode.OFF))
        .withInitialValue(BackupSettings.storedMode())
        .create(0, 0, width, height, Component.translatable(KEY_MODE), (btn, mode) -> {
          BackupSettings.setMode(mode);
          // The hover tooltip carries the description of the newly selected mode.
          btn.setTooltip(modeTip(mode));
        });
    // Initial tooltip describes the stored mode.
    button.setTooltip(modeTip(BackupSettings.storedMode()));
    if (BackupSettings.isOverridden()) {
      button.active = false;
      button.setTooltip(Tooltip.create(Component.translatable(
          KEY_MODE + ".overridden", BackupSettings.operatorOverride().name().toLowerCase(Locale.ROOT))));
    }
    return button;
  }

  /**
   * All the strings the mode cycle can show, as {@code "Label: value"}, one per mode; useful for reserving the width
   * of the widest value rather than the current one.
   */
  public static List<Component> modeLabels() {
    List<Component> out = new ArrayList<>();
    for (BackupMode mode : BackupMode.values()) {
      out.add(Component.translatable(KEY_VALUE_ROW, Component.translatable(KEY_MODE), modeLabel(mode)));
    }
    return out;
  }

  public static Component modeLabel(BackupMode mode) {
    return Component.translatable(KEY_PREFIX + "backups." + mode.name().toLowerCase(Locale.ROOT));
  }

  public static Tooltip modeTip(BackupMode mode) {
    return Tooltip.create(Component.translatable(KEY_PREFIX + "backups." + mode.name().toLowerCase(Locale.ROOT) + ".tip"));
  }

  // per-version slider

  /** Build the per-version slider as an {@link OptionInstance}, reading/writing through {@link BackupSettings}. */
  public static OptionInstance<Integer> perVersionOption() {
    int initial = Mth.clamp(BackupSettings.perVersion(), BackupSettings.PER_VERSION_MIN, BackupSettings.PER_VERSION_MAX);
    return new OptionInstance<>(
        KEY_PER_VERSION,
        OptionInstance.cachedConstantTooltip(Component.translatable(KEY_PER_VERSION + ".tip")),
        (caption, value) -> perVersionLabel(caption, value),
        new OptionInstance.IntRange(BackupSettings.PER_VERSION_MIN, BackupSettings.PER_VERSION_MAX),
        initial,
        value -> BackupSettings.setPerVersion(value));
  }

  public static AbstractWidget perVersionSlider(int width) {
    return perVersionOption().createButton(Minecraft.getInstance().options, 0, 0, width);
  }

  /** The slider's rendered label for a given value - shared by the slider and width reservation via {@link #perVersionWidestLabel}. */
  public static Component perVersionLabel(Component caption, int perVersion) {
    return Component.translatable(KEY_VALUE_ROW, caption, Integer.toString(perVersion));
  }

  /** The per-version slider's widest possible label (the maximum value), for width reservation. */
  public static Component perVersionWidestLabel() {
    return perVersionLabel(Component.translatable(KEY_PER_VERSION), BackupSettings.PER_VERSION_MAX);
  }

  // clear all

  /**
   * Build the destructive clear button, labelled with the current total backup size. Confirms via
   * {@link ConfirmScreen}, wipes every managed backup on confirm, then runs {@code afterClear} so the host can
   * re-resolve its derived state.
   */
  public static Button clearButton(int width, int height, Screen host, Runnable afterClear) {
    Button button = Button.builder(clearLabel(BackupArchiver.formatBytes(BackupSettings.totalSize())), btn ->
        confirmClear(host, afterClear)).bounds(0, 0, width, height).build();
    button.setTooltip(Tooltip.create(Component.translatable(KEY_CLEAR + ".tip")));
    return button;
  }

  /** The button's rendered label at a given reported size. */
  public static Component clearLabel(String size) {
    return Component.translatable(KEY_CLEAR, size);
  }

  /** The clear button's widest expected label, for width reservation. */
  public static Component clearWidestLabel() {
    return clearLabel("000.0 GB");
  }

  private static void confirmClear(Screen host, Runnable afterClear) {
    Minecraft mc = Minecraft.getInstance();
    List<Path> roots = BackupSettings.roots();
    int count = BackupSettings.archiveCount();
    Component body;
    if (roots.size() == 2) {
      body = Component.translatable(KEY_CLEAR + ".confirm.both", roots.get(0).toString(), roots.get(1).toString());
    } else {
      StringBuilder where = new StringBuilder();
      for (Path root : roots) {
        if (!where.isEmpty()) where.append('\n');
        where.append(root);
      }
      body = Component.translatable(KEY_CLEAR + ".confirm.one", where.toString());
    }
    mc.setScreen(new ConfirmScreen(proceed -> {
      mc.setScreen(host);
      if (proceed) {
        BackupSettings.clearAll();
        afterClear.run();
      }
    }, Component.translatable(KEY_CLEAR + ".confirm.title", count), body,
        Component.translatable(KEY_CLEAR + ".confirm.yes"), CommonComponents.GUI_CANCEL));
  }
}
