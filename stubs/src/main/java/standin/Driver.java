/*
 * Stand-in for the host platform: the command driver. It loads a seed file, then reads commands
 * from standard input, one a line, passes them to the form on top as a user would, and prints
 * what the user is then shown. Run: java standin.Driver seed.json < commands.txt
 */
package standin;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.property.EntryProp;
import kd.bos.filter.CommonFilterColumn;
import kd.bos.filter.FilterColumn;
import kd.bos.filter.FilterContainer;
import kd.bos.filter.FilterContainerFilterValues;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.chart.PieChart;
import kd.bos.form.container.Tab;
import kd.bos.form.container.Wizard;
import kd.bos.form.control.Control;
import kd.bos.form.control.Label;
import kd.bos.form.control.ProgressBar;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Search;
import kd.bos.form.control.TreeView;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.FieldEdit;
import kd.bos.mvc.list.ListView;

public final class Driver {

    private static final String HELP = String.join("\n",
            "open <formId> [pk|-] [json] open a form: new data, or the stored row of pk; custom parameters",
            "list <entityId>            open an entity's list",
            "set <field> <value> [row]  set a field (base data by id, 'null' clears; row for entries)",
            "item <itemKey> [toolbar]   click a toolbar item",
            "click <key>                click a button or a clickable field",
            "op <operateKey>            run an operation",
            "addrow <entry>             add a row to an entry; it becomes the current and the selected row",
            "delrow <entry> <row>...    delete entry rows (the grid's delete button)",
            "rowclick <grid> <row>      click a row of an entry grid",
            "selrows <grid> <row>...    select rows of an entry grid (none: clear the selection)",
            "link <grid> <field> <row>  click a hyperlink cell of an entry grid",
            "link <field> <pk>          click a hyperlink cell of a row of the list on top",
            "node <tree> <nodeId>       click a node of a tree view",
            "tselect <tree> <nodeId>... select nodes of a tree view",
            "search <key> <text>        search a text in a search box",
            "confirm <yes|no|ok|cancel> answer the confirm box shown last (OK on an OK/Cancel box: Yes)",
            "filter <field> <value>     choose a value in a list's filter panel",
            "select <pk>...             select rows of the list on top",
            "f7 <field> [row]           open a base-data field's F7 list",
            "pick <pk>...               pick rows in the list on top and return them",
            "detail <field>             open the detail of a base-data field's value",
            "chat <userId>...           the list's chat plug-in (chatYZJ) starts a chat with the users",
            "progress <key>             a tick of a started progress bar that is not at 100",
            "return [json]              the form on top returns the data (else its header values) to its parent and closes",
            "close                      close the form on top",
            "print                      print the form on top",
            "in <container> <command>   run the command on the form shown in a container of the form on top",
            "tab <tab> <page>           select a page of a tab",
            "filterf7 <field>           open the F7 list of a list's filter panel field");

    private final PrintStream out;

    public Driver(PrintStream out) {
        this.out = out;
    }

    public static void main(String[] args) throws Exception {
        // Apache POI logs through log4j-api: its plain logger, without a warning about a missing one
        System.setProperty("log4j2.loggerContextFactory", "org.apache.logging.log4j.simple.SimpleLoggerContextFactory");
        if (args.length != 1) {
            System.err.println("usage: Driver <seed.json> < commands\n" + HELP);
            System.exit(2);
        }
        Seed.load(new String(Files.readAllBytes(Paths.get(args[0])), StandardCharsets.UTF_8));
        PrintStream out = new PrintStream(System.out, true, "UTF-8");
        Driver driver = new Driver(out);
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        String line;
        while ((line = in.readLine()) != null) {
            line = line.trim();
            if (line.isEmpty() || line.startsWith("#")) {
                continue;
            }
            out.println("> " + line);
            try {
                driver.run(line);
            } catch (RuntimeException e) {
                out.println("failed: " + e);
            }
            driver.report();
        }
    }

    /** Runs one command on the form on top. */
    public void run(String line) {
        run(line, Host.top());
    }

    private void run(String line, FormView top) {
        String[] w = line.split("\\s+", 2);
        String[] a = w.length > 1 ? w[1].split("\\s+") : new String[0];
        switch (w[0]) {
            case "in":
                FormView inner = top.embedded(a[0]);
                if (inner == null) {
                    throw new IllegalArgumentException("no form shown in " + a[0] + ": " + top.embeddedViews().keySet());
                }
                run(w[1].substring(a[0].length()).trim(), inner);
                break;
            case "tab":
                ((Tab) top.getControl(a[0])).select(a[1]);
                break;
            case "filterf7":
                ((ListView) top).openFilterF7(a[0]);
                break;
            case "open":
                Host.open(a[0], a.length > 1 && !"-".equals(a[1]) ? Long.valueOf(a[1]) : null,
                        a.length > 2 ? params(w[1].split("\\s+", 3)[2]) : null);
                break;
            case "list":
                Host.openList(a[0]);
                break;
            case "set":
                top.getModel().setValue(a[0], "null".equals(a[1]) ? null : a[1], a.length > 2 ? Integer.parseInt(a[2]) : -1);
                break;
            case "item":
                top.clickItem(a[0], a.length > 1 ? a[1] : null);
                break;
            case "click":
                ((Control) top.getControl(a[0])).fireClick();
                break;
            case "op":
                top.invokeOperation(a[0]);
                break;
            case "addrow":
                top.addRow(a[0]);
                break;
            case "delrow":
                top.deleteRows(a[0], Arrays.stream(a).skip(1).mapToInt(Integer::parseInt).toArray());
                break;
            case "rowclick":
                top.clickRow(a[0], Integer.parseInt(a[1]));
                break;
            case "selrows":
                ((EntryGrid) top.getControl(a[0])).selectRows(Arrays.stream(a).skip(1).mapToInt(Integer::parseInt).toArray());
                break;
            case "link":
                if (top instanceof ListView) {
                    ((ListView) top).clickHyperLink(a[0], Long.valueOf(a[1]));
                    break;
                }
                ((EntryGrid) top.getControl(a[0])).fireHyperLinkClick(a[1], Integer.parseInt(a[2]));
                break;
            case "node":
                ((TreeView) top.getControl(a[0])).fireNodeClick(a[1]);
                break;
            case "tselect":
                ((TreeView) top.getControl(a[0])).select(Arrays.copyOfRange(a, 1, a.length));
                break;
            case "search":
                ((Search) top.getControl(a[0])).fireSearch(a.length > 1 ? w[1].substring(a[0].length()).trim() : "");
                break;
            case "confirm":
                top.answerConfirm(answer(a[0]));
                break;
            case "filter":
                FilterContainer container = top.getControl("filtercontainerap");
                FilterContainerFilterValues values = container.getCachedFilterValues() == null
                        ? new FilterContainerFilterValues() : container.getCachedFilterValues();
                values.addCondition("customfilter", a[0], a[1]);
                container.setCachedFilterValues(values);
                break;
            case "select":
                ((ListView) top).select(ids(a));
                break;
            case "f7":
                if (top.openF7(a[0], a.length > 1 ? Integer.parseInt(a[1]) : -1) == null) {
                    out.println("F7 cancelled");
                }
                break;
            case "detail":
                top.viewDetail(a[0]);
                break;
            case "chat":
                chat(top, Arrays.stream(a).map(Long::valueOf).collect(Collectors.toList()));
                break;
            case "pick":
                ((ListView) top).pick(ids(a));
                break;
            case "progress":
                ((ProgressBar) top.getControl(a[0])).tick();
                break;
            case "return":
                top.returnDataToParent(w.length > 1 ? JSON.parse(w[1]) : headerValues(top));
                top.close();
                break;
            case "close":
                top.close();
                break;
            case "print":
                break;
            default:
                out.println(HELP);
        }
    }

    private static MessageBoxResult answer(String word) {
        for (MessageBoxResult result : MessageBoxResult.values()) {
            if (result.name().equalsIgnoreCase(word)) {
                return result;
            }
        }
        throw new IllegalArgumentException("answer yes, no, ok or cancel");
    }

    /** Calls chatYZJ(List) on the plug-ins of the form that have it. */
    private static void chat(FormView view, List<Long> userIds) {
        for (Object plugin : view.getPlugins()) {
            try {
                plugin.getClass().getMethod("chatYZJ", List.class).invoke(plugin, userIds);
            } catch (NoSuchMethodException e) {
                // not a chat plug-in
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(e.getCause());
            }
        }
    }

    /** Custom parameters from JSON; whole numbers are ids, so longs. */
    private static Map<String, Object> params(String json) {
        Map<String, Object> params = new java.util.HashMap<>();
        for (Map.Entry<String, Object> e : JSON.parseObject(json).entrySet()) {
            params.put(e.getKey(), e.getValue() instanceof Integer ? Long.valueOf((Integer) e.getValue()) : e.getValue());
        }
        return params;
    }

    /** The form's header values by field: what a dialog's OK returns. */
    private static Map<String, Object> headerValues(FormView view) {
        Map<String, Object> values = new java.util.HashMap<>();
        DynamicObject data = view.getModel().getDataEntity();
        for (IDataEntityProperty p : data.getDataEntityType().getProperties()) {
            if (!(p instanceof EntryProp) && !"id".equals(p.getName()) && data.get(p.getName()) != null) {
                values.put(p.getName(), data.get(p.getName()));
            }
        }
        return values;
    }

    /** Primary keys: numbers as longs, a key that is not a number (an entity keyed by text) as text. */
    private static Object[] ids(String[] a) {
        return Arrays.stream(a).map(id -> id.matches("-?\\d+") ? (Object) Long.valueOf(id) : id).toArray();
    }

    /** Prints the refused openings and the messages of every open form, then the form on top. */
    public void report() {
        for (String refusal : Host.refusals()) {
            out.println(refusal);
        }
        Host.refusals().clear();
        for (FormView view : new ArrayList<>(Host.views())) {
            for (String message : view.messages()) {
                out.println("[" + view.getFormId() + "] " + message);
            }
            view.messages().clear();
        }
        FormView top = Host.top();
        out.print(top == null ? "no form open\n" : describe(top));
    }

    /** What the user sees of a form: its fields and entry rows, or a list's rows and filters; states, captions and cache. */
    public static String describe(FormView view) {
        StringBuilder sb = new StringBuilder();
        if (view instanceof ListView && ((ListView) view).getListShowParameter().getSelectedEntity() != null) {
            sb.append("list ").append(view.getMeta().entityId()).append(" entry rows\n");
            for (DynamicObject[] row : ((ListView) view).entryRows()) {
                sb.append("  bill ").append(row[0].getPkValue()).append(": ").append(row(row[1])).append('\n');
            }
        } else if (view instanceof ListView && !((ListView) view).columns().isEmpty()) {
            sb.append("list ").append(view.getMeta().entityId()).append('\n');
            for (Map<String, Object> cells : ((ListView) view).page()) {
                List<String> parts = new ArrayList<>();
                cells.forEach((k, v) -> {
                    if (v != null) {
                        parts.add(k + "=" + text(v));
                    }
                });
                sb.append("  ").append(String.join(" ", parts)).append('\n');
            }
        } else if (view instanceof ListView) {
            ListView list = (ListView) view;
            sb.append("list ").append(view.getMeta().entityId()).append('\n');
            for (DynamicObject row : list.rows()) {
                sb.append("  ").append(row(row)).append('\n');
            }
        } else {
            DynamicObject data = view.getModel().getDataEntity();
            sb.append("form ").append(view.getFormId()).append(" pk=").append(data.getPkValue()).append('\n');
            sb.append(fields(data, "  "));
        }
        if (view instanceof ListView) {
            sb.append(filters((ListView) view));
        }
        List<String> states = new ArrayList<>();
        for (Control control : view.controls().values()) {
            if (control instanceof FieldEdit && ((FieldEdit) control).isMustInput()) {
                states.add(control.getKey() + " required");
            }
        }
        for (Control control : view.controls().values()) {
            if (control instanceof Label && ((Label) control).getText() != null && !((Label) control).getText().isEmpty()) {
                states.add(control.getKey() + " \"" + ((Label) control).getText() + "\"");
            } else if (control instanceof Tab && ((Tab) control).getCurrentTab() != null) {
                states.add(control.getKey() + " " + ((Tab) control).pages() + " on " + ((Tab) control).getCurrentTab());
            } else if (control instanceof Wizard && ((Wizard) control).getWizardCurrentStep() != null) {
                states.add(control.getKey() + " " + ((Wizard) control).getWizardCurrentStep());
            } else if (control instanceof PieChart && !((PieChart) control).getSeries().isEmpty()) {
                states.add(control.getKey() + " " + ((PieChart) control).getSeries());
            }
        }
        view.enabledStates().forEach((key, enabled) -> {
            if (!enabled) {
                states.add(key + " disabled");
            }
        });
        view.visibleStates().forEach((key, visible) -> {
            if (!visible) {
                states.add(key + " hidden");
            }
        });
        if (!states.isEmpty()) {
            sb.append("  states: ").append(String.join(", ", states)).append('\n');
        }
        view.columnCaptions().forEach((grid, captions) -> {
            List<String> columns = new ArrayList<>();
            captions.forEach((column, caption) -> columns.add(column + " \"" + caption + "\""));
            sb.append("  columns of ").append(grid).append(": ").append(String.join(", ", columns)).append('\n');
        });
        if (!view.getPageCache().all().isEmpty()) {
            sb.append("  page cache: ").append(view.getPageCache().all()).append('\n');
        }
        for (Map.Entry<String, FormView> inner : view.embeddedViews().entrySet()) {
            sb.append("  in ").append(inner.getKey()).append(": ").append(describe(inner.getValue()).replace("\n", "\n  ").trim()).append('\n');
        }
        return sb.toString();
    }

    /** The list's filter panel: each common column (single or multiple, required, options), then the scheme's fields. */
    private static String filters(ListView list) {
        StringBuilder sb = new StringBuilder();
        for (FilterColumn column : list.commonFilterColumns()) {
            CommonFilterColumn common = (CommonFilterColumn) column;
            List<String> options = new ArrayList<>();
            for (ComboItem item : common.getComboItems()) {
                options.add(item.getValue() + " \"" + item.getCaption().getLocaleValue() + "\"");
            }
            sb.append("  filter ").append(common.getFieldName()).append(common.isMulti() ? " multiple" : " single")
                    .append(common.isMustInput() ? " required" : "").append(" options: ").append(String.join(", ", options)).append('\n');
        }
        List<String> scheme = new ArrayList<>();
        list.schemeFilterColumns().forEach(column -> scheme.add(column.getFieldName()));
        if (!scheme.isEmpty()) {
            sb.append("  scheme filters: ").append(String.join(", ", scheme)).append('\n');
        }
        return sb.toString();
    }

    private static String fields(DynamicObject data, String indent) {
        StringBuilder sb = new StringBuilder();
        for (IDataEntityProperty p : data.getDataEntityType().getProperties()) {
            if ("id".equals(p.getName()) || "seq".equals(p.getName())) {
                continue;
            }
            if (p instanceof EntryProp) {
                DynamicObjectCollection rows = data.getDynamicObjectCollection(p.getName());
                sb.append(indent).append(p.getName()).append(": ").append(rows.size()).append(" rows\n");
                for (int i = 0; i < rows.size(); i++) {
                    sb.append(indent).append("  [").append(i).append("] ").append(row(rows.get(i))).append('\n');
                }
            } else if (data.get(p.getName()) != null) {
                sb.append(indent).append(p.getName()).append(" = ").append(text(data.get(p.getName()))).append('\n');
            }
        }
        return sb.toString();
    }

    private static String row(DynamicObject row) {
        List<String> parts = new ArrayList<>();
        for (Map.Entry<String, Object> e : row.rawValues().entrySet()) {
            Object value = row.get(e.getKey());
            if (value != null && !(value instanceof Collection && ((Collection<?>) value).isEmpty())) {
                parts.add(e.getKey() + "=" + text(value));
            }
        }
        return String.join(" ", parts);
    }

    static String text(Object value) {
        if (value instanceof DynamicObject) {
            DynamicObject d = (DynamicObject) value;
            return d.getPkValue() + (d.containsProperty("number") && d.get("number") != null ? "(" + d.get("number") + ")" : "");
        }
        if (value instanceof DynamicObjectCollection) {
            List<String> rows = new ArrayList<>();
            for (DynamicObject row : (DynamicObjectCollection) value) {
                rows.add("{" + row(row) + "}");
            }
            return rows.toString();
        }
        if (value instanceof BigDecimal) {
            return ((BigDecimal) value).toPlainString();
        }
        if (value instanceof Date) {
            return new SimpleDateFormat("yyyy-MM-dd").format((Date) value);
        }
        return String.valueOf(value);
    }
}
