/*
 * Builds and runs a modal dialog where the user picks a target account, a subset of the source
 * account's ready, non-trashed assets, a skill or custom instructions and an output language, then
 * hands the request off. The constructor filters the assets and seeds the selection. show() builds
 * the views, chooseFiles() edits the selection through a draft copy, and refresh() recomputes the
 * attachment summary and whether the cross-account checkbox is shown. submit() locks the form,
 * runs HandoffRuntime.prepare on its io executor and posts the outcome to its handler, which
 * either starts MainActivity or cancels the prepared job. The alive flag is cleared on dismiss or
 * close() and is shared with that background work so it can stop.
 */
package com.daltano.chatgpt.profiles;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.text.InputFilter;
import android.text.format.Formatter;
import android.view.Gravity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONArray;
import org.json.JSONObject;

final class HandoffDialog {
  private final Activity activity;
  private final WorkspaceState state;
  private final WorkspaceState.Account source;
  private final SkillCatalog catalog;
  private final List<JSONObject> skills;
  private final List<JSONObject> files;
  /**
   * Ordered set of selected asset ids. Duplicates collapse, and insertion order carries into the
   * assetIds array of the request.
   */
  private final LinkedHashSet<String> selected = new LinkedHashSet<>();
  /**
   * Read by the background prepare step and by the posted callbacks, so work started before a
   * dismiss is abandoned afterwards.
   */
  private final AtomicBoolean alive = new AtomicBoolean(true);
  /**
   * Created once per dialog; the same id is sent as requestId and later passed to runtime.cancel
   * for that request.
   */
  private final String requestId = WorkspaceState.id();
  private AlertDialog dialog;
  private Spinner target, skill;
  private CheckBox cross;
  private Button attachments;
  private EditText instructions, language;
  private TextView summary, status;
  /**
   * Set when submit gets past validation and not cleared on failure, so the picker and submit stay
   * blocked until the user closes the dialog.
   */
  private boolean preparing;

  HandoffDialog(Activity activity, WorkspaceState state, String sourceId,
                SkillCatalog catalog, List<JSONObject> assets, List<String> initial,
                String defaultSkill) throws Exception {
    this.activity = activity;
    this.state = state;
    source = state.find(sourceId);
    this.catalog = catalog;
    skills = catalog.list();
    files = new ArrayList<>();
    // Missing fields fall back to the optString/optBoolean defaults, so an asset without a status
    // is skipped and one without a trashed flag counts as not trashed.
    for (JSONObject asset : assets) {
      if (asset.optString("status").equals("ready") &&
          !asset.optBoolean("trashed")) files.add(asset);
    }
    // Initial ids that match no selectable asset are dropped; for example, the id of a trashed
    // asset never enters selected.
    for (String id : initial) {
      if (files.stream().anyMatch(asset -> asset.optString("id").equals(id))) {
        selected.add(id);
      }
    }
    // The dialog appears as soon as the object is constructed.
    show(defaultSkill);
  }

  private void show(String defaultSkill) {
    LinearLayout root = new LinearLayout(activity);
    root.setOrientation(LinearLayout.VERTICAL);
    root.setPadding(dp(20), dp(8), dp(20), dp(12));
    root.addView(text("文件来源：" + label(source) + "\n将在目标账号新建对话并发送一次。离开前台或任务中断会停止自动处理。"));
    root.addView(text("目标账号"));
    target = new Spinner(activity);
    List<String> names = new ArrayList<>();
    int chosen = 0;
    for (int i = 0; i < state.accounts.size(); i++) {
      names.add(label(state.accounts.get(i)));
      // Preselects the source account in the target list; if no account id matches, position 0
      // stays selected.
      if (state.accounts.get(i).id.equals(source.id)) chosen = i;
    }
    target.setAdapter(adapter(names));
    target.setSelection(chosen);
    root.addView(target);

    attachments = new Button(activity);
    attachments.setText("选择附件");
    root.addView(attachments);
    attachments.setOnClickListener(v -> chooseFiles());

    summary = text("");
    root.addView(summary);
    cross = new CheckBox(activity);
    cross.setText("我确认将所选文件发送到另一个账号");
    cross.setTextColor(Color.BLACK);
    root.addView(cross);
    target.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
      @Override public void onItemSelected(AdapterView<?> parent, View view,
                                           int position, long id) {
        // Any change of target clears the confirmation, so consent given for one account never
        // carries over to another.
        cross.setChecked(false);
        refresh();
      }
      @Override public void onNothingSelected(AdapterView<?> parent) {}
    });

    root.addView(text("处理 Skill"));
    skill = new Spinner(activity);
    List<String> skillNames = new ArrayList<>();
    // Position 0 is the custom-instructions entry, so the catalog skill at index i sits at spinner
    // position i + 1; submit subtracts one to map back.
    skillNames.add("自定义处理要求");
    int chosenSkill = 0;
    for (int i = 0; i < skills.size(); i++) {
      JSONObject item = skills.get(i);
      skillNames.add(item.optString("name"));
      // If defaultSkill matches no catalog id, the custom entry at position 0 stays selected.
      if (item.optString("id").equals(defaultSkill)) chosenSkill = i + 1;
    }
    skill.setAdapter(adapter(skillNames));
    skill.setSelection(chosenSkill);
    root.addView(skill);

    root.addView(text("输出语言"));
    language = new EditText(activity);
    language.setSingleLine(true);
    language.setText("简体中文");
    language.setFilters(new InputFilter[]{new InputFilter.LengthFilter(80)});
    root.addView(language);

    root.addView(text("补充要求"));
    instructions = new EditText(activity);
    instructions.setHint("说明希望如何处理文件，或选择上方 Skill");
    instructions.setMinLines(3);
    instructions.setMaxLines(6);
    instructions.setGravity(Gravity.TOP);
    instructions.setFilters(new InputFilter[]{new InputFilter.LengthFilter(12000)});
    // The default request text is filled in only when some assets were preselected.
    if (!selected.isEmpty()) instructions.setText("请分析这些附件，说明主要内容并给出处理建议。");
    root.addView(instructions);
    root.addView(text("最多 20 个附件，单个 100 MB，合计 200 MB。HTML、SVG 和代码按文本附件提交，保留原件。"));
    status = text("");
    root.addView(status);

    ScrollView scroll = new ScrollView(activity);
    scroll.addView(root);
    dialog = new AlertDialog.Builder(activity)
        .setTitle("交给 GPT")
        .setView(scroll)
        .setNegativeButton("取消", null)
        .setPositiveButton("新建对话并发送", null)
        .create();
    dialog.setOnDismissListener(d -> alive.set(false));
    // The positive button's own listener is replaced after the dialog is shown, so tapping it runs
    // submit without the automatic dismiss AlertDialog buttons normally perform.
    dialog.setOnShowListener(d -> dialog.getButton(DialogInterface.BUTTON_POSITIVE)
        .setOnClickListener(v -> submit()));
    dialog.show();
    // Fills the summary and the checkbox visibility once the views exist.
    refresh();
  }

  private void chooseFiles() {
    if (preparing) return;
    boolean[] checked = new boolean[files.size()];
    String[] rows = new String[files.size()];
    // Checkbox changes go to this copy, so Cancel leaves selected untouched.
    LinkedHashSet<String> draft = new LinkedHashSet<>(selected);
    for (int i = 0; i < files.size(); i++) {
      JSONObject asset = files.get(i);
      checked[i] = selected.contains(asset.optString("id"));
      rows[i] = asset.optString("name") + " · " +
          Formatter.formatShortFileSize(activity, asset.optLong("size"));
    }
    // With no selectable files, a hint is shown in status instead of an empty picker.
    if (files.isEmpty()) {
      status.setText("此账号还没有已归档文件，可取消后先导入文件。");
      return;
    }
    new AlertDialog.Builder(activity)
        .setTitle("选择此账号的附件")
        .setMultiChoiceItems(rows, checked, (d, index, isChecked) -> {
          String id = files.get(index).optString("id");
          if (isChecked) draft.add(id); else draft.remove(id);
        })
        .setNegativeButton("取消", null)
        .setPositiveButton("确定", (d, index) -> {
          // The limit is checked only on confirm; over 20, the draft is discarded and selected
          // keeps its previous contents.
          if (draft.size() > 20) {
            status.setText("一次最多选择 20 个附件，请重新选择。");
            return;
          }
          selected.clear();
          selected.addAll(draft);
          // A changed file set needs a fresh cross-account confirmation.
          cross.setChecked(false);
          refresh();
        }).show();
  }

  private void refresh() {
    // Guards against calls made before show() has created these views.
    if (summary == null || cross == null) return;
    StringBuilder names = new StringBuilder();
    long bytes = 0;
    // Walks files rather than selected, so names follow asset order and ids absent from files add
    // nothing; two files of 1 MB and 2.5 MB show a total of about 3.5 MB.
    for (JSONObject asset : files) {
      if (selected.contains(asset.optString("id"))) {
        if (names.length() > 0) names.append('\n');
        names.append(asset.optString("name"));
        bytes += asset.optLong("size");
      }
    }
    attachments.setText("选择附件（" + selected.size() + "）");
    summary.setText(selected.isEmpty() ? "不带附件，仅发送处理要求" :
        names + "\n合计 " + Formatter.formatShortFileSize(activity, bytes));
    WorkspaceState.Account target = state.accounts.get(this.target.getSelectedItemPosition());
    // The confirmation only matters when attachments would leave the source account, so it is
    // hidden when nothing is selected or the target is the source.
    cross.setVisibility(!selected.isEmpty() && !target.id.equals(source.id) ?
        View.VISIBLE : View.GONE);
  }

  // Builds and validates the request, then prepares it in the background and
  // opens the main activity with the prepared job.
  private void submit() {
    // Ignores taps once preparation has started or after the dialog is gone.
    if (preparing || !alive.get()) return;
    try {
      WorkspaceState.Account target = state.accounts.get(this.target.getSelectedItemPosition());
      int skillIndex = skill.getSelectedItemPosition();
      // The request is built and normalized before any widget is disabled, so a validation
      // exception leaves the form editable and its message lands in status.
      JSONObject request = HandoffRequest.normalize(new JSONObject()
          .put("requestId", requestId).put("sourceAccountId", source.id)
          .put("sourceStorageId", source.storageId)
          .put("targetAccountId", target.id).put("targetStorageId", target.storageId)
          .put("assetIds", new JSONArray(selected))
          .put("crossAccountConfirmed", cross.isChecked())
          .put("skillId", skillIndex == 0 ? "" : skills.get(skillIndex - 1).getString("id"))
          .put("instructions", instructions.getText().toString())
          .put("language", language.getText().toString()));
      HandoffRuntime runtime = HandoffRuntime.get(activity);
      preparing = true;
      dialog.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(false);
      attachments.setEnabled(false); this.target.setEnabled(false);
      skill.setEnabled(false); cross.setEnabled(false);
      instructions.setEnabled(false); language.setEnabled(false);
      status.setText("正在校验并准备附件，原件保留…");
      // Preparation runs off the main thread with alive::get as its liveness check; all widget
      // updates are posted back through runtime.handler.
      runtime.io.execute(() -> {
        try {
          JSONObject job = runtime.prepare(request, catalog, alive::get);
          runtime.handler.post(() -> {
            // If the dialog closed or the activity is ending while preparation ran, the ready job
            // is cancelled instead of launched.
            if (!alive.get() || activity.isFinishing() || activity.isDestroyed()) {
              cancelReady(runtime);
              return;
            }
            try {
              // CLEAR_TOP with SINGLE_TOP reuses an existing MainActivity already in the task,
              // delivering the job id and token as extras instead of stacking a new copy.
              activity.startActivity(new Intent(activity, MainActivity.class)
                  .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP |
                      Intent.FLAG_ACTIVITY_SINGLE_TOP)
                  .putExtra("handoffJob", job.getString("id"))
                  .putExtra("handoffToken", job.getString("token")));
              dialog.dismiss();
              activity.finish();
            } catch (Exception start) {
              cancelReady(runtime);
              status.setText("无法打开目标网页，任务已停止，请重新发起。");
            }
          });
        } catch (Exception cause) {
          runtime.handler.post(() -> {
            // Errors arriving after dismissal are dropped.
            if (!alive.get()) return;
            status.setText((cause.getMessage() == null ? "任务准备失败，请关闭后重新发起。" :
                cause.getMessage() + "。请关闭后重新发起。"));
            // The form stays locked after a failure, so the cancel button is relabelled as the
            // only way out.
            dialog.getButton(DialogInterface.BUTTON_NEGATIVE).setText("关闭");
          });
        }
      });
    } catch (Exception cause) {
      status.setText(cause.getMessage() == null ? "请检查目标账号、附件和处理要求。" :
          cause.getMessage());
    }
  }

  // Cancellation is best-effort; failures are ignored.
  private void cancelReady(HandoffRuntime runtime) {
    runtime.io.execute(() -> {
      try { runtime.cancel(requestId, source.id); } catch (Exception ignored) {}
    });
  }

  void close() {
    // alive is cleared before dismissing, so background checks stop even when no dialog was
    // created.
    alive.set(false);
    if (dialog != null) dialog.dismiss();
  }

  private String label(WorkspaceState.Account account) {
    // An empty email shows the name alone.
    return account.name + (account.email.isEmpty() ? "" : " · " + account.email);
  }

  private ArrayAdapter<String> adapter(List<String> names) {
    ArrayAdapter<String> adapter = new ArrayAdapter<>(activity,
        android.R.layout.simple_spinner_item, names);
    adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
    return adapter;
  }

  private TextView text(String value) {
    TextView view = new TextView(activity);
    view.setText(value);
    view.setTextColor(Color.rgb(35, 35, 35));
    StudioTypography.text(view, 14);
    view.setPadding(0, dp(8), 0, dp(4));
    return view;
  }

  private int dp(int value) {
    // Converts dp to pixels; 20 dp at density 2.0 gives 40 px.
    return Math.round(value * activity.getResources().getDisplayMetrics().density);
  }
}
