/*
 * Shows one ListView of the files under filesDir/<client_user_id>/<folder>, labelled with the
 * names that downloads saved in the Mydata preferences and falling back to the file name when none
 * is stored. The extras pick the folder: Library, the Course folder whose entries are course ids,
 * or one course's own folder. Tapping a course id relaunches this activity for that course, and
 * tapping a file opens ActivityExoPlayerLatest with the file's absolute path.
 */
package com.gardanex.ingenium.yourcoaching;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import androidx.appcompat.app.AppCompatActivity;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Lists what was downloaded for offline use: the Library files, the downloaded courses,
 * or the files of one course; choosing a file plays it.
 */
public class ActivityOfflineContent extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        SharedPreferences sharedPreferences = getSharedPreferences("Mydata", MODE_PRIVATE);
        // With no saved user this is the string "null", which gives a filesDir/null/... path.
        String client_user_id = sharedPreferences.getString("client_user_id", "null");
        String feature_name = getIntent().getStringExtra("feature_name");
        boolean course = "Course".equalsIgnoreCase(feature_name);
        boolean individual_course = "true".equalsIgnoreCase(getIntent().getStringExtra("individual_course"));
        // Calling equalsIgnoreCase on the literal keeps a missing extra false, so feature Course
        // with no individual_course extra lists the courses.
        boolean courseList = course && !individual_course;
        // keys of the names stored by a download: "Library/<file>", "Course/<course_id>/<file>", "<course_id>"
        String folder = course && individual_course
                ? "Course/" + getIntent().getStringExtra("course_id") + "/" : feature_name + "/";
        // For user u1 and course c7 this is filesDir/u1/Course/c7/, and for Library it is
        // filesDir/u1/Library/.
        File directory = new File(getFilesDir() + "/" + client_user_id + "/" + folder);
        String[] entries = directory.list();
        // list() returns null when the directory does not exist, which yields an empty screen
        // rather than a crash.
        List<String> entryList = entries == null ? new ArrayList<>() : Arrays.asList(entries);

        List<String> names = new ArrayList<>();
        for (String entry : entryList) {
            names.add(sharedPreferences.getString(courseList ? entry : folder + entry, entry));
        }
        ListView listView = new ListView(this);
        listView.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, names));
        listView.setOnItemClickListener((parent, view, position, id) -> {
            // entryList and names share positions, so the clicked position maps back to the file
            // name, not to its label.
            String entry = entryList.get(position);
            if (courseList) {
                Intent intent = new Intent(this, ActivityOfflineContent.class);
                intent.putExtra("feature_name", "Course");
                intent.putExtra("individual_course", "true");
                intent.putExtra("course_id", entry);
                startActivity(intent);
            } else {
                startActivity(ActivityExoPlayerLatest.getStartIntent(this,
                        new File(directory, entry).getAbsolutePath(), "studybin"));
            }
        });
        setContentView(listView);
    }
}
