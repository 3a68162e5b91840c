package com.vallator.phdtclient;

import com.vallator.phdtutil.FewerAction;
import com.vallator.phdtutil.FilterIdObject;
import com.vallator.phdtutil.MoreAction;
import com.vallator.phdtutil.PhDTFrame;
import com.vallator.phdtutil.PhDTUtil;
import com.vallator.phdtutil.SearchFrame;
import com.vallator.phdtutil.SpringUtilities;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.IOException;
import java.util.HashMap;
import java.util.ResourceBundle;
import java.util.Scanner;

import javax.help.CSH;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.SpringLayout;

/**
 * The Class FilterView is used to allow the user to provide the various
 * conditions for an on-screen filter. The filter is then stored in the database
 * if requested.
 */
@SuppressWarnings("serial")
public class FilterView extends SearchFrame implements ActionListener {

    /** The filter combo allows the user to select from previously defined filters. */
    @SuppressWarnings("rawtypes")
    JComboBox m_filterCombo;

    /** The button used for saving the Filter. */
    JButton m_saveButton;

    /** The button used for deleting the Filter. */
    JButton m_deleteButton;

    /** A HashMap containing all the filters available to this user. */
    HashMap<Integer, FilterIdObject> m_filterList;

    /** The filter name field. */
    JTextField m_filterName;

    /** The filter description field. */
    JTextField m_description;

    /** The filter view as a public flag checkbox. */
    JCheckBox m_public;

    /**
     * Instantiates a new filter view.
     *
     * @param main
     * the main
     */
    public FilterView(PhDTFrame main) {

        // Set the label for the view
        super(ResourceBundle.getBundle("com/vallator/phdtutil/TextResources").getString("Filters"));

        // Display the icon
        setFrameIcon(PhDTUtil.createImageIcon("Resources/images/32x32/Filter.gif", "Filter view"));

        setLayout(new BorderLayout());
        m_main = main;
        setName("FILTER_VIEW");
        // The map must exist before initTop, which fills it from the server reply.
        m_filterList = new HashMap<Integer, FilterIdObject>();

        // Setup the various parts of the view
        initCenter(-1);
        // -1 builds the criteria area for a new, unsaved filter, the same value used when "New
        // filter" is selected.
        addPhChangeListener(this);

        // The bottom panel goes first so the delete button exists before the top area wires the
        // combo listener, which enables and disables it.
        initBottom();
        initTop();

        // Set up the help reference
        CSH.setHelpIDString(this,
                ResourceBundle.getBundle("com/vallator/phdtutil/TextResources").getString("Filters"));
    }

    /**
     * Save as the Save button does, as the close prompts ask.
     */
    public boolean saveChanges() {
        // Always returns true, whatever the save action does or shows.
        m_saveButton.doClick();
        return true;
    }

    /**
     * Gets the main frame.
     *
     * @return the frame
     */
    public PhDTFrame getFrame() {
        return m_main;
    }

    /**
     * Adds a filter to the view.
     *
     * @param newObj
     * the new filter
     */
    @SuppressWarnings("unchecked")
    public void addFilter(FilterIdObject newObj) {
        // Remove all items from the combo
        m_filterCombo.removeAllItems();

        // Start with an entry for new
        m_filterCombo.addItem(ResourceBundle.getBundle("com/vallator/phdtutil/TextResources").getString("New_filter"));

        // Add the filter
        m_filterList.put(newObj.getId(), newObj);

        // Add the filters to the combo box
        for (FilterIdObject obj : m_filterList.values()) {
            // HashMap values come in no fixed order, so the combo order can differ after each
            // call. Putting an existing id replaces that filter rather than adding a second entry.
            m_filterCombo.addItem(obj);
        }
    }

    /**
     * Inits the filter top area.
     */
    @SuppressWarnings({ "unchecked" })
    protected void initTop() {
        // Create the filter selector
        m_filterCombo = new JComboBox();
        m_main.addHintFor(m_filterCombo,
                ResourceBundle.getBundle("com/vallator/phdtutil/TextResources").getString("Select_a_filter_or_create_a_new_one"));
        // The "New filter" entry is a plain String kept first. Selection code tells it from stored
        // filters by its type.
        m_filterCombo.addItem(ResourceBundle.getBundle("com/vallator/phdtutil/TextResources").getString("New_filter"));

        // Create a panel to hold this area of the view
        JPanel topPanel = new JPanel();

        // Use Spring Layout to organise the controls as a small grid
        SpringLayout layout = new SpringLayout();
        // Components are added row by row, label then control, in four pairs. The makeCompactGrid
        // call below depends on exactly this count, so a new row must also change its row count.
        topPanel.setLayout(layout);

        // Add the first row to the panel - select label, combo
        topPanel.add(new JLabel(ResourceBundle.getBundle("com/vallator/phdtutil/TextResources").getString("Select")));
        topPanel.add(m_filterCombo);

        // Send a request to the server to get the filters for this user
        long txId;

        // On IOException the combo keeps whatever filters were read before the failure, and no
        // error is shown.
        try {
            txId = m_main.sendToServer("LIST,FILTERS," + m_main.getCurrentUser().getId());

            String in = m_main.readFromServer(txId);
            // Lines before START carry no filter data and are skipped.
            while (!in.startsWith("START")) {
                in = m_main.readFromServer(txId);
            }
            // Keep reading until we see the end keyword
            in = m_main.readFromServer(txId);
            while (!in.startsWith("END")) {
                // Parse the response from the server
                Scanner inScanner = (new Scanner(in)).useDelimiter(",");

                // Each line is comma separated: id, name, description, an integer that is read and
                // discarded, then the public flag. Name and description go through
                // extractAfterTransmission before use.
                int id = inScanner.nextInt();
                String name = PhDTUtil.extractAfterTransmission(inScanner.next());
                String desc = PhDTUtil.extractAfterTransmission(inScanner.next());
                inScanner.nextInt();
                boolean ispublic = inScanner.nextBoolean();

                FilterIdObject obj = new FilterIdObject(id, name, desc, ispublic);
                // Filters are stored by id, which is the key addFilter later uses to replace an
                // entry.
                m_filterList.put(id, obj);

                // Add the filter to the combo control
                m_filterCombo.addItem(obj);

                // Get the next one
                in = m_main.readFromServer(txId);
            }
        } catch (IOException ioe) {
            // Do nothing
        }

        // Create a text box for a name, with a listener
        m_filterName = new JTextField();
        // Edits to name and description are reported to this view through its document listener.
        m_filterName.getDocument().addDocumentListener(this);

        // Add the label and text box to the panel
        topPanel.add(new JLabel(ResourceBundle.getBundle("com/vallator/phdtutil/TextResources").getString("Name")));
        topPanel.add(m_filterName);

        // Add some help
        m_main.addHintFor(m_filterName,
                ResourceBundle.getBundle("com/vallator/phdtutil/TextResources").getString("Short_name_for_filter"));

        // Do the same for the description field
        m_description = new JTextField();
        m_description.getDocument().addDocumentListener(this);

        topPanel.add(new JLabel(ResourceBundle.getBundle("com/vallator/phdtutil/TextResources").getString("Description")));
        topPanel.add(m_description);

        // Add some help
        m_main.addHintFor(m_description,
                ResourceBundle.getBundle("com/vallator/phdtutil/TextResources").getString("Long_description_for_filter"));

        // Add the public flag checkbox
        m_public = new JCheckBox();

        // Add a listener to the public flag checkbox
        m_public.addActionListener(this);

        topPanel.add(new JLabel(ResourceBundle.getBundle("com/vallator/phdtutil/TextResources").getString("Public")));
        topPanel.add(m_public);

        // Add some help
        m_main.addHintFor(m_public,
                ResourceBundle.getBundle("com/vallator/phdtutil/TextResources")
                        .getString("Check_this_box_if_the_filter_is_to_be_visible_to_everyone"));

        // Size the table
        SpringUtilities.makeCompactGrid(topPanel, 4, 2, // rows, cols
                6, 6, // initX, initY
                6, 6, // xPad, yPad
                false); // not bottom aligned

        // Add the panel to this frame
        add(topPanel, BorderLayout.NORTH);

        // Add a listener for the filter combo box
        m_filterCombo.addActionListener(this);
    }

    /**
     * Gets the selected filter from the combo box
     *
     * @return the selected FilterIdObject
     */
    public FilterIdObject getSelectedFilter() {
        // If the user has selected an existing filter, then return it
        if (m_filterCombo.getSelectedItem() instanceof FilterIdObject) {
            // Returns null while the "New filter" String entry is selected, and the delete action
            // then does nothing.
            return (FilterIdObject) (m_filterCombo.getSelectedItem());
        } else {
            // Otherwise, it is a new filter, therefore null
            return null;
        }
    }

    /**
     * Gets the filter name.
     *
     * @return the filter name
     */
    public String getFilterName() {
        return m_filterName.getText();
    }

    /**
     * Gets the filter description.
     *
     * @return the filter description
     */
    public String getDescription() {
        return m_description.getText();
    }

    /**
     * Checks if the filter is public.
     *
     * @return true, if is public
     */
    public boolean isPublic() {
        return m_public.isSelected();
    }

    /**
     * Inits the bottom area of the Filter view.
     */
    protected void initBottom() {
        // Create a panel to contain these components
        JPanel bottomPanel = new JPanel();

        // Create the save button
        m_saveButton = new JButton(new SaveFilterAction(this));

        // Create the delete button. It is disabled, because the selected filter is a new one
        m_deleteButton = new JButton(new DeleteFilterAction(this));
        // Delete is enabled only while a stored filter is selected; actionPerformed keeps this in
        // step.
        m_deleteButton.setEnabled(false);

        // Add the button to add more criteria
        m_moreCriteriaButton = new JButton(new MoreAction(this));

        // Add some help
        m_main.addHintFor(m_moreCriteriaButton,
                ResourceBundle.getBundle("com/vallator/phdtutil/TextResources").getString("Add_another_condition_to_the_filter"));

        // Add a button for removing the last criterion
        m_fewerCriteriaButton = new JButton(new FewerAction(this));

        // Add some help
        m_main.addHintFor(m_fewerCriteriaButton,
                ResourceBundle.getBundle("com/vallator/phdtutil/TextResources")
                        .getString("Remove_the_bottom_condition_from_the_filter"));

        // For a new filter, the fewer criteria button is disabled
        m_fewerCriteriaButton.setEnabled(false);

        // Add the buttons to the bottom panel
        bottomPanel.add(m_moreCriteriaButton);
        // Fewer starts disabled because a new filter has no extra criteria.
        bottomPanel.add(m_fewerCriteriaButton);
        bottomPanel.add(m_saveButton);
        bottomPanel.add(m_deleteButton);

        // Add the bottom panel to this frame
        add(bottomPanel, BorderLayout.SOUTH);
    }

    /*
     * (non-Javadoc)
     *
     * @see java.awt.event.ActionListener#actionPerformed(java.awt.event.
     * ActionEvent)
     */
    @Override
    public void actionPerformed(ActionEvent e) {
        // Pass it up the hierarchy
        super.actionPerformed(e);

        // Look for the filterCombo being changed
        if ((e.getSource() instanceof JComboBox) && (e.getSource() == m_filterCombo)) {
            // Create a reference to the JComboBox
            @SuppressWarnings("rawtypes")
            JComboBox box = (JComboBox) (e.getSource());

            // If an existing filter is being displayed, then we need to change the filter
            if (box.getSelectedItem() instanceof FilterIdObject) {
                // The criteria area is rebuilt for the chosen filter's id before its name,
                // description and flag are filled in.
                FilterIdObject obj = (FilterIdObject) (box.getSelectedItem());

                // Recreate the center of the view
                initCenter(obj.getId());

                // Set the values for the name, description and public flag
                m_filterName.setText(obj.getFilterName());
                m_description.setText(obj.getDescription());
                // Every stored field is overwritten, so nothing from the previously shown filter
                // remains.
                m_public.setSelected(obj.getPublic());

                // Enable the delete button
                m_deleteButton.setEnabled(true);
            }

            // If a new filter is being displayed, then we need to change the filter
            if (box.getSelectedItem() instanceof String) {
                // Recreate the center of the view
                initCenter(-1);

                // Set the values for the name, description and public flag
                m_filterName.setText("");
                // Clearing the fields also clears any text typed for the previous selection.
                m_description.setText("");
                m_public.setSelected(false);

                // Disable the delete button
                m_deleteButton.setEnabled(false);
            }

            // This is set last, after the setText and setSelected calls above, so loading a filter
            // or switching to a new one leaves no pending changes.
            m_changes = false;
        }
    }
}
