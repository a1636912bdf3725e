/*
 * Lets the user choose a date range, a set of groups and a set of vehicles, and saves that choice
 * through Filters after every change. onCreate restores saved filters, or sets both dates to today
 * when none exist. It then loads the group list from the server. Each change to the groups fetches
 * vehicles again through getSelectedGroups, whose reply rebuilds the vehicle list and drops
 * selections that are no longer returned. groupsList and vehiclesList hold the getText keys of the
 * selected items, while listGroups and listVehicles hold what the server last sent. The tabs
 * switch between the groups card and the vehicles card, and leaving through back saves and returns
 * RESULT_OK.
 */
package com.solrilia.mantelematics;

import android.app.DatePickerDialog;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.solrilia.mantelematics.Loader.JsonArrayListener;
import com.solrilia.mantelematics.Loader.JsonLoader;
import com.solrilia.mantelematics.Models.Device;
import com.solrilia.mantelematics.Models.Filters;
import com.solrilia.mantelematics.Models.Group;
import com.solrilia.mantelematics.Models.User;
import com.solrilia.mantelematics.Utils.ProgressAlertLoader;
import com.google.android.material.tabs.TabLayout;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FilterActivity extends AppCompatActivity {
    /**
     * The two calendars hold the chosen range; each picker is bounded by the other (the start's
     * maximum is the end, the end's minimum is the start), so a range picked in the dialogs cannot
     * be inverted.
     */
    Calendar calendarStart = Calendar.getInstance();
    Calendar calendarEnd = Calendar.getInstance();

    /**
     * sdf (yyyy-MM-dd) is the form kept in start, end and the saved filters; showSdf is used only
     * for the text shown in the date fields.
     */
    SimpleDateFormat sdf;
    SimpleDateFormat showSdf;
    EditText dateViewStart, dateViewEnd;
    TextView vehiclesCount, groupCount;
    ListView listView, listViewGroup;
    Button selectAll, selectNone, selectAllGroups, selectNoneGroups;
    /**
     * start and end are sdf strings that updateStartLabel and updateEndLabel keep in step with the
     * calendars.
     */
    String session, start, end, vehicleTitleValue;
    JsonLoader json;
    /**
     * After onCreate and getSelectedGroups, groups points at the same list object as groupsList
     * rather than holding a copy; groupsList holds the getText key of each selected group.
     */
    ArrayList<String> groups, groupsList = new ArrayList<>();
    ArrayList<String> vehiclesList = new ArrayList<>();
    LinearLayout groups_card, vehicles_card;
    /**
     * These cache the adapter sizes, so the select and recheck loops walk only the rows currently
     * shown.
     */
    int listCount = 0, listCountGroups = 0;
    /**
     * A single Filters object is reused; saveFilters overwrites all four of its fields before each
     * write.
     */
    Filters filtros = new Filters();
    ArrayList<Device> listVehicles = new ArrayList<>();
    ArrayList<Group> listGroups = new ArrayList<>();
    TabLayout tabs;
    /**
     * Only year, month and day are set, so the time of day already in calendarStart is kept.
     */
    DatePickerDialog.OnDateSetListener startDateListener = new DatePickerDialog.OnDateSetListener() {
        @Override
        public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
            calendarStart.set(Calendar.YEAR, year);
            calendarStart.set(Calendar.MONTH, monthOfYear);
            calendarStart.set(Calendar.DAY_OF_MONTH, dayOfMonth);
            updateStartLabel();
        }
    };
    DatePickerDialog.OnDateSetListener endDateListener = new DatePickerDialog.OnDateSetListener() {
        @Override
        public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
            calendarEnd.set(Calendar.YEAR, year);
            calendarEnd.set(Calendar.MONTH, monthOfYear);
            calendarEnd.set(Calendar.DAY_OF_MONTH, dayOfMonth);
            updateEndLabel();
        }
    };
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        overridePendingTransitionEnter();
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_filter);
        dateViewStart = findViewById(R.id.fechaIniText);
        dateViewEnd = findViewById(R.id.fechaFinText);
        listViewGroup = findViewById(R.id.chipGroup);
        groupCount =  findViewById(R.id.groupCount);
        vehiclesCount = findViewById(R.id.vehiclesCount);
        vehicleTitleValue = getString(R.string.filter_vehicles_title);
        groups_card = findViewById(R.id.groupsCard);
        vehicles_card = findViewById(R.id.vehiclesCard);
        tabs = findViewById(R.id.filterTabs);
        listView =  findViewById(R.id.vehicles_list);
        selectAll =  findViewById(R.id.ButtonAll);
        selectNone =  findViewById(R.id.ButtonNone);
        selectAllGroups =  findViewById(R.id.ButtonAllGroups);
        selectNoneGroups =  findViewById(R.id.ButtonNoneGroups);
        // The vehicle list and its buttons start hidden; ShowListViewVehicles reveals them only
        // after a vehicle fetch returns at least one device.
        selectAll.setVisibility(View.GONE);
        selectNone.setVisibility(View.GONE);
        listView.setVisibility(View.GONE);
        groups = new ArrayList<String>();
        // The session token is sent as the "token" parameter with every request in this screen.
        session = User.GetActualUser(this).getToken();
        // This is null when nothing has been saved, and then both dates stay at today.
        Filters filters = Filters.GetActualFilters(this);

        sdf = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
        showSdf = new SimpleDateFormat("dd MMMM yyyy", Locale.getDefault());

        tabs.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                switch (tab.getPosition()) {
                    case 0:
                        groups_card.setVisibility(View.VISIBLE);
                        vehicles_card.setVisibility(View.GONE);
                        break;
                    case 1:
                        groups_card.setVisibility(View.GONE);
                        vehicles_card.setVisibility(View.VISIBLE);
                        break;
                }
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {
            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {
            }
        });
        dateViewStart.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DatePickerDialog d = new DatePickerDialog(FilterActivity.this, startDateListener, calendarStart
                        .get(Calendar.YEAR), calendarStart.get(Calendar.MONTH),
                        calendarStart.get(Calendar.DAY_OF_MONTH));

                // The maximum is read from calendarEnd when the dialog opens, so a later change to
                // the end date applies the next time the dialog is opened.
                d.getDatePicker().setMaxDate(calendarEnd.getTimeInMillis());
                d.show();
            }
        });
        dateViewEnd.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DatePickerDialog d = new DatePickerDialog(FilterActivity.this, endDateListener, calendarEnd
                        .get(Calendar.YEAR), calendarEnd.get(Calendar.MONTH),
                        calendarEnd.get(Calendar.DAY_OF_MONTH));

                d.getDatePicker().setMinDate(calendarStart.getTimeInMillis());
                d.show();
            }
        });
        // Formatting and then parsing through sdf cuts the time to midnight; for example today at
        // 15:42 becomes today at 00:00, so the min and max bounds of the pickers compare whole
        // days.
        if(filters == null){
            start = sdf.format(calendarStart.getTime());
            end= sdf.format(calendarEnd.getTime());

            try{
                Date date_start = sdf.parse(start);
                Date date_end = sdf.parse(end);
                calendarStart.setTime(date_start);
                calendarEnd.setTime(date_end);
            }catch (ParseException e){
                e.printStackTrace();
            }
        }else{
            start = filters.getStart();
            end= filters.getEnd();

            // If parsing fails, the calendars keep the current time while start and end keep the
            // saved strings.
            try{
                Date date_start = sdf.parse(start);
                Date date_end = sdf.parse(end);
                calendarStart.setTime(date_start);
                calendarEnd.setTime(date_end);
            }catch (ParseException e){
                e.printStackTrace();
            }

            groupsList = filters.getGroupsList();
            groups = groupsList;
            // This starts the vehicle fetch for the restored groups before the group list itself
            // has loaded.
            getSelectedGroups();
            vehiclesList= filters.getVehiclesList();
            updateCounter();

        }
        dateViewStart.setText(showSdf.format(calendarStart.getTime()));
        dateViewEnd.setText(showSdf.format(calendarEnd.getTime()));

        // The progress dialog covers only the group load; the vehicle fetches run without it.
        final ProgressDialog progress = ProgressAlertLoader.showProgress(this);
        json = new JsonLoader(this);
        json.AgregarParametro("token",session);
        json.SetListener(new JsonArrayListener() {
            @Override
            public void onJsonFailure(String error) {
                ProgressAlertLoader.hideProgress(progress);
                Toast.makeText(FilterActivity.this, "Error de conexión", Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onJsonArrayComplete(JSONArray array) {
                try {
                    ProgressAlertLoader.hideProgress(progress);

                    // The JSON "Value" goes into the item's text and "Text" into its value. The
                    // list displays getValue and selections store getText, so the rows show the
                    // server's Text while groupsList keeps the server's Value.
                    listGroups = new ArrayList<Group>();
                    for (int i=0; i<array.length(); i++) {

                        JSONObject obj = array.getJSONObject(i);
                        String value = obj.getString("Value");
                        String text = obj.getString("Text");

                        Group item = new Group();
                        item.setText(value);
                        item.setValue(text);
                        listGroups.add(item);
                    }
                    // Besides building the rows, createGroupList drops saved keys that are no
                    // longer present and checks the rows that are still selected.
                    createGroupList(listGroups);

                }catch(Exception e){
                    e.printStackTrace();
                    ProgressAlertLoader.hideProgress(progress);
                }
            }
        });
        json.GetArray("GroupApi/Load");
        this.selectAll.setOnClickListener(new View.OnClickListener(){

            @Override
            public void onClick(View view) {
                SelectAllVehicles(FilterActivity.this.listView);
            }
        });
        this.selectNone.setOnClickListener(new View.OnClickListener(){

            @Override
            public void onClick(View view) {
                SelectNoneVehicles(FilterActivity.this.listView);
            }
        });
        this.selectAllGroups.setOnClickListener(new View.OnClickListener(){

            @Override
            public void onClick(View view) {
                SelectAllGroups(FilterActivity.this.listViewGroup);
            }
        });
        this.selectNoneGroups.setOnClickListener(new View.OnClickListener(){

            @Override
            public void onClick(View view) {
                SelectNoneGroups(FilterActivity.this.listViewGroup);
            }
        });
        // This call covers the case where no filters were saved; the saved-filters branch has
        // already updated the counters.
        updateCounter();

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Both strings are recomputed and then saved, so the stored range always matches both
     * calendars, not only the one that changed.
     */
    private void updateStartLabel() {
        dateViewStart.setText(showSdf.format(calendarStart.getTime()));
        end = sdf.format(calendarEnd.getTime());
        start = sdf.format(calendarStart.getTime());
        saveFilters();
    }
    private void updateEndLabel() {
        dateViewEnd.setText(showSdf.format(calendarEnd.getTime()));
        end = sdf.format(calendarEnd.getTime());
        start = sdf.format(calendarStart.getTime());
        saveFilters();

    }

    /**
     * The adapter must be set before listCountGroups is read, and the count must be set before
     * selectListGroups walks the rows.
     */
    private void createGroupList(ArrayList<Group> groups) throws JSONException {
        ArrayList<String> GroupName = new ArrayList<>();

        for (int i = 0; i< groups.size(); i++){
            GroupName.add(groups.get(i).getValue());
        }

        listViewGroup.setAdapter(new ArrayAdapter(this, android.R.layout.simple_list_item_multiple_choice, GroupName));
        this.listCountGroups = this.listViewGroup.getCount();

        listViewGroup.setOnItemClickListener(new AdapterView.OnItemClickListener(){

            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                String selectedFromList = (adapterView.getAdapter().getItem(i).toString());
                // Toggles the tapped group in groupsList, then fetches vehicles again for the new
                // set of groups.
                FilterActivity.this.checkSelectedGroups(selectedFromList);
                FilterActivity.this.getSelectedGroups();
            }
        });
        // Keeps only saved group keys that the server still returns; for example, saved [3, 7]
        // with server groups 3 and 5 leaves [3].
        getSelectedGroups(groups);
        selectListGroups(groups);
    }

    /**
     * Writes the whole current state on each call; the methods that change the selection call it
     * afterwards, so the stored filters follow the last change.
     */
    private void saveFilters(){
        filtros.Start = this.start;
        filtros.End = this.end;
        filtros.VehiclesList = this.vehiclesList;
        filtros.GroupsList = this.groupsList;
        filtros.SaveToShared(this);
    }

    public void getSelectedGroups(){
        final JsonLoader json = new JsonLoader(this);
        json.AgregarParametro("token",session);
        // groups is set to groupsList again because SelectNoneGroups replaces groupsList with a
        // new list.
        groups = groupsList;

        // List.toString gives "[3, 7]"; removing the brackets and spaces gives "3,7", and an empty
        // list gives "".
        final String groupsString = (groups.toString().replaceAll("\\[", "").replaceAll("\\]","").
                replaceAll(" ", ""));

        json.AgregarParametro("grupos",groupsString);
        json.SetListener(new JsonArrayListener() {

            @Override
            public void onJsonFailure(String error) {
                Toast.makeText(FilterActivity.this, "Error de conexión", Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onJsonArrayComplete(JSONArray array) {
                try {

                    listVehicles = new ArrayList<Device>();
                    for (int i=0;i<array.length(); i++) {

                        JSONObject obj = array.getJSONObject(i);
                        String value = obj.getString("Value");
                        String text = obj.getString("Text");

                        Device item = new Device();
                        item.setText(value);
                        item.setValue(text);
                        listVehicles.add(item);
                    }
                    // The list and its buttons are shown whenever at least one device is returned.
                    if(listVehicles.size() == 0){
                        HideListViewVehicles();
                    }else{
                        ShowListViewVehicles();
                    }
                    // When no groups are selected, the list is hidden and emptied whatever the
                    // server sent, so createList then reduces vehiclesList to nothing.
                    if(groupsString == null || groupsString.isEmpty()){
                        HideListViewVehicles();
                        listVehicles.clear();
                    }
                    // createList rebuilds the adapter, drops vehicle keys that are no longer
                    // present and checks the remaining rows again.
                    createList(listVehicles);
                    updateCounter();
                    saveFilters();
                }catch(Exception e){
                    e.printStackTrace();
                }
            }
        });
        json.GetArray("DevicesApi/LoadList");
    }

    /**
     * Each row displays a device's getValue; the click lambda captures this devices list, so taps
     * are resolved against the list used to build the rows.
     */
    public void createList(ArrayList<Device> devices){
        ArrayList<String> DeviceName = new ArrayList<>();

        for (int i = 0; i< devices.size(); i++){
            DeviceName.add(devices.get(i).getValue());
        }

        listView.setAdapter(new ArrayAdapter(this, android.R.layout.simple_list_item_multiple_choice, DeviceName));
        listCount = listView.getCount();

        listView.setOnItemClickListener((adapterView, view, i, l) -> {
            String selectedFromList = (adapterView.getAdapter().getItem(i).toString());
            checkSelectedItems(devices, selectedFromList);
        });

        getSelectedItems(devices);
        selectListItems(devices);
        saveFilters();
    }

    /**
     * Keeps only selected vehicle keys that are present in the new list; for example, after a
     * group is deselected its vehicles drop out of vehiclesList.
     */
    public void getSelectedItems(ArrayList<Device> list){
        ArrayList<String> devices = new ArrayList<String>();
        for (int i = 0; i< list.size(); i++){
            devices.add(list.get(i).getText());
        }
        vehiclesList.retainAll(devices);
        saveFilters();
    }

    public void getSelectedGroups(ArrayList<Group> list){
        ArrayList<String> groups = new ArrayList<String>();
        for (int i = 0; i< list.size(); i++){
            groups.add(list.get(i).getText());
        }
        groupsList.retainAll(groups);
        saveFilters();
    }

    /**
     * Finds the device whose displayed value equals the tapped row's text, with the last match
     * winning when texts repeat, then toggles that device's getText key in vehiclesList.
     */
    public void checkSelectedItems(ArrayList<Device> devices ,String item){

        Device newDevice =null;

        for (Device device : devices) {
            if(device.getValue().equals(item) ){
                newDevice = device;

            }
        }

        String title = newDevice.getText();

        if(vehiclesList.contains(title)){
            vehiclesList.remove(title);
        }else{
            vehiclesList.add(title);
        }

        updateCounter();
        saveFilters();
    }

    /**
     * Works like checkSelectedItems but searches listGroups; it does not fetch vehicles itself,
     * which the click listener does right after.
     */
    public void checkSelectedGroups(String item){
        Group newGroup = null;

        for (Group group : listGroups) {
            if(group.getValue().equals(item) ){
                newGroup = group;
            }
        }

        String title = newGroup.getText();

        if(groupsList.contains(title)){
            groupsList.remove(title);
        }else{
            groupsList.add(title);
        }
        // An empty group set clears the vehicle selection at once, before the reply to the new
        // vehicle fetch arrives.
        if(groupsList.size() == 0){
            vehiclesList.clear();
        }

        saveFilters();
    }

    /**
     * ListView keeps check marks by position, so each new adapter needs its rows checked again
     * from vehiclesList. Rows are matched against this.listVehicles, and the loop only sets
     * checks, never clears them.
     */
    public void selectListItems(ArrayList<Device> devices){
        String item = "";
        for (int i = 0; i<this.listCount; i++){
            item = this.listView.getItemAtPosition(i).toString();
            Device newDevice = null;
            for (Device device : this.listVehicles) {
                if( device.getValue().equals(item) ) {
                    newDevice = device;
                }
            }
            if(this.vehiclesList.contains(newDevice.getText()))
                this.listView.setItemChecked(i, true);
        }
        saveFilters();
    }

    /**
     * Checks each group row whose key is in groupsList, matching rows against the groups passed
     * in.
     */
    public void selectListGroups(ArrayList<Group> groups){
        String item = "";
        for (int i = 0; i<this.listCountGroups; i++){
            item = this.listViewGroup.getItemAtPosition(i).toString();
            Group newGroup = null;
            for (Group group : groups) {
                if(group.getValue().equals(item) ) {
                    newGroup = group;
                }
            }
            if(this.groupsList.contains(newGroup.getText()))
                this.listViewGroup.setItemChecked(i, true);
        }
        saveFilters();
    }

    /**
     * Adds each shown vehicle's key unless it is already present, so there are no duplicates, and
     * checks every row.
     */
    public void SelectAllVehicles(ListView listViews){
        String item = "";

        for (int i = 0; i< this.listCount; i++){

            item = listViews.getItemAtPosition(i).toString();
            Device newDevice = null;
            for (Device device : this.listVehicles) {
                if(device.getValue().equals(item)) {
                    newDevice = device;
                }
            }

            String title = newDevice.getText();

            if(!this.vehiclesList.contains(title))
                this.vehiclesList.add(title);

            listViews.setItemChecked(i, true);

        }
        updateCounter();
        saveFilters();
    }
    public void SelectNoneVehicles(ListView listViews){
        for (int i = 0; i<this.listCount; i++) {
            listViews.setItemChecked(i, false);
        }
        // A new list replaces the old one; filtros takes the new reference at the following
        // saveFilters.
        this.vehiclesList = new ArrayList<>();
        updateCounter();
        saveFilters();
    }
    public void SelectNoneGroups(ListView listViews){
        for (int i = 0; i<this.listCountGroups; i++) {
            listViews.setItemChecked(i, false);
        }
        // After the list is replaced, getSelectedGroups points groups at it and fetches with an
        // empty string, and that reply hides the vehicle list.
        this.groupsList = new ArrayList<>();
        this.getSelectedGroups();
        updateCounter();
        saveFilters();
    }

    public void SelectAllGroups(ListView listViews){
        String item = "";

        for (int i = 0; i< this.listCountGroups; i++){

            item = listViews.getItemAtPosition(i).toString();
            Group newGroup = null;
            for (Group group : this.listGroups) {
                if(group.getValue().equals(item)) {
                    newGroup = group;
                }
            }

            String title = newGroup.getText();

            if(!this.groupsList.contains(title))
                this.groupsList.add(title);

            listViews.setItemChecked(i, true);

        }
        // Fetches vehicles again for the full set of groups.
        this.getSelectedGroups();
        updateCounter();
        saveFilters();
    }

    /**
     * Looks the views up again instead of using the fields; the ids are the same ones onCreate
     * stored.
     */
    public void ShowListViewVehicles(){
        ListView listView = findViewById(R.id.vehicles_list);
        Button selectAll = findViewById(R.id.ButtonAll);
        Button selectNone = findViewById(R.id.ButtonNone);
        TextView textNoVehicle = findViewById(R.id.text_no_vehicle);
        listView.setVisibility(View.VISIBLE);
        selectAll.setVisibility(View.VISIBLE);
        selectNone.setVisibility(View.VISIBLE);
        textNoVehicle.setVisibility(View.GONE);
    }

    public void updateCounter(){

        // The singular form is used only for exactly one item; zero uses the plural.
        if((this.vehiclesList.size() == 1)) {
            this.vehiclesCount.setText(this.vehiclesList.size() + " Seleccionado");
        }else{
            this.vehiclesCount.setText(this.vehiclesList.size() + " Seleccionados");
        }

        if(this.groupsList.size() == 1) {
            this.groupCount.setText(this.groupsList.size() + " Seleccionado");
        }else{
            this.groupCount.setText(this.groupsList.size() + " Seleccionados");
        }
    }

    /**
     * Unlike ShowListViewVehicles, this also reassigns the selectAll and selectNone fields, to the
     * same views.
     */
    public void HideListViewVehicles(){
        TextView textNoVehicle = findViewById(R.id.text_no_vehicle);
        textNoVehicle.setText("No hay Vehículos en los grupos Seleccionados");
        ListView listView = findViewById(R.id.vehicles_list);
        selectAll = findViewById(R.id.ButtonAll);
        selectNone = findViewById(R.id.ButtonNone);
        listView.setVisibility(View.GONE);
        selectAll.setVisibility(View.GONE);
        selectNone.setVisibility(View.GONE);
        textNoVehicle.setVisibility(View.VISIBLE);
    }

    public void overridePendingTransitionEnter() {
        overridePendingTransition(R.anim.slide_from_right, R.anim.slide_to_left);
    }

    public void overridePendingTransitionExit() {
        overridePendingTransition(R.anim.slide_from_left, R.anim.slide_to_right);
    }


    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The back key goes through onBackPressed, which saves and finishes; the exit transition
        // is applied for every key before super handles it.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            onBackPressed();
        }
        overridePendingTransitionExit();
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The home (up) arrow behaves like back, and every item reports as handled.
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
        }
        return true;
    }

    @Override
    public void onBackPressed() {
        // Saving before setResult and finish means the stored filters hold the final state when
        // the result is delivered.
        saveFilters();
        setResult(RESULT_OK);
        super.finish();
        overridePendingTransitionExit();

    }
}
