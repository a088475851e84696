/*
 * Shows one toggle button per type choice, labeled from resources with the raw choice as fallback,
 * in a single button group. setAvailableChoices replaces the whole button set and lays the panel
 * out again, so build only lays out when no choices have been given yet. A click sends the
 * button's label as the subtitle and then its raw choice as the selected series; select marks the
 * button whose choice matches and sends its label.
 */
package com.melsaro.diagnostics.client.component.typefilter;

import com.jgoodies.forms.builder.PanelBuilder;
import com.jgoodies.forms.layout.FormLayout;
import com.jidesoft.swing.JideToggleButton;
import com.melsaro.diagnostics.client.component.view.DiagnosticsView;
import com.melsaro.diagnostics.client.component.view.ViewXmlHelper;
import com.melsaro.diagnostics.client.gui.swing.util.SwingEventListenable;
import com.melsaro.diagnostics.client.resources.ColorsAndBorders;
import com.melsaro.diagnostics.common.util.resource.IResourceManager;

import java.awt.event.ActionEvent;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import javax.swing.AbstractAction;
import javax.swing.ButtonGroup;
import javax.swing.JPanel;

public class TypeFilterView extends JPanel implements DiagnosticsView
{
    private final IResourceManager resourceManager;
    private final SwingEventListenable<Listener> eventManager;
    /**
     * Emptiness stands for not built; setAvailableChoices refills the list.
     */
    private final List<JideToggleButton> buttons;

    public TypeFilterView(IResourceManager resourceManager)
    {
        this.resourceManager = resourceManager;
        buttons = new ArrayList<JideToggleButton>();
        eventManager = new SwingEventListenable<Listener>(Listener.class, 1);
    }

    /**
     * Lays out only an empty button list, since setAvailableChoices already calls rebuild.
     */
    public void build()
    {
        // Already built, do nothing
        if (!buttons.isEmpty())
        {
            return;
        }

        rebuild();
    }

    public String getTitle()
    {
        return resourceManager.getString("type_filter.title");
    }

    public void addListener(Listener listener)
    {
        eventManager.addListener(listener);
    }

    public void removeListener(Listener listener)
    {
        eventManager.removeListener(listener);
    }

    public String toXML()
    {
        return ViewXmlHelper.toXML("TypeFilter");
    }


    public String lookupNameForChoice(String choice) {
        // "Web Service/HTTP" looks up "type_filter.Web_Service_HTTP"; a null result shows the
        // choice itself.
        String name = resourceManager.getString("type_filter." + choice.replaceAll(" ", "_").replaceAll("/", "_"));
        if (null == name) {
            name = choice;
        }
        return name;
    }

    void setAvailableChoices(Set<String> choices)
    {
        // Old buttons are dropped so a new choice set fully replaces them.
        buttons.clear();

        // A fresh group makes the new buttons exclusive only with one another.
        ButtonGroup group = new ButtonGroup();
        for (String choice : choices)
        {
            JideToggleButton button = new JideToggleButton(new FilterButtonAction(choice));
            buttons.add(button);
            group.add(button);
        }

        rebuild();
    }

    void select(String type)
    {
        for (JideToggleButton button : buttons)
        {
            String buttonChoice = ((FilterButtonAction) button.getAction()).getChoice();
            // type must not be null; a choice with no button selects nothing and sends no event.
            if (type.equals(buttonChoice))
            {
                button.setSelected(true);
                eventManager.getInputListener().subTitleChanged(button.getText());
            }
        }
    }

    private void rebuild()
    {
        // Clears the panel so a rebuild does not keep the previous buttons.
        removeAll();

        FormLayout layout = new FormLayout("4dlu, left:default");
        PanelBuilder builder = new PanelBuilder(layout, this);
        builder.appendRow("1dlu");
        builder.nextColumn();
        Iterator<JideToggleButton> buttonIterator = buttons.iterator();
        while (buttonIterator.hasNext())
        {
            JideToggleButton button = buttonIterator.next();
            builder.appendRow("default");
            builder.nextRow();
            builder.add(button);
            if (buttonIterator.hasNext())
            {
                builder.appendRow("1dlu");
                builder.nextRow();
            }
        }

        setOpaque(false);
        setBackground(ColorsAndBorders.TRANSPARENT);
        setDoubleBuffered(true);
    }

    private class FilterButtonAction extends AbstractAction
    {
        private final String choice;

        public FilterButtonAction(String choice)
        {
            this.choice = choice;
            String name = lookupNameForChoice(choice);

            putValue(NAME, name);
        }

        String getChoice()
        {
            return choice;
        }

        public void actionPerformed(ActionEvent actionEvent)
        {
            // Sends the visible label as the subtitle first.
            String sel = (String) getValue(NAME);
            eventManager.getInputListener().subTitleChanged(sel);
            String type = choice;
            // Sends the raw choice, not the label, which the control turns into the filter value.
            eventManager.getInputListener().seriesSelected(type);
        }
    }

}
