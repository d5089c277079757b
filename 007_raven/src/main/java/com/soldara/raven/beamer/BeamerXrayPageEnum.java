/*
 * Pages that can carry a beamer configuration. Each constant's name() is passed as the page id
 * string to BeamerXrayService and stored as xrayPageId, so renaming a constant changes that id.
 */
package com.soldara.raven.beamer;

public enum BeamerXrayPageEnum {
    Get_Started,
    Test_Case_Importer,
    Automated_Steps_Library,
    Reports,
    Test_Plan,
    Test_Repository,
    Admin_Cloud_Migration,
    Admin_Parameter_Lists,
    Admin_Column_Layouts,
    Admin_Integrity_Checker,
    Admin_Issue_Mapping,
    Admin_Coverage_Config,
    Admin_Requirements_Projects,
    Admin_Custom_Fields,
    Admin_Doc_Generator,
    Admin_Misc,
    Admin_License_Management,
    Admin_Test_Statuses,
    Admin_Test_Step_Statuses,
    Addons_Test_sets,
    Addons_Tests,
    Addons_Test_Executions,
    Admin_Xray_Enterprise,
    Addons_Test_Plans,
    Admin_Test_Run_Archiving
}
