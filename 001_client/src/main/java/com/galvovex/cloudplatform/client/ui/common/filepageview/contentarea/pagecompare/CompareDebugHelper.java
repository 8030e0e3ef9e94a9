/*
 * Writes the absolute differences between two n-by-n value grids as a 3D bar chart in Wavefront
 * OBJ text. output3D collects vertex lines and face lines in two lists through outputRect and
 * outputColumn, then prints every vertex before any face.
 */
package com.galvovex.cloudplatform.client.ui.common.filepageview.contentarea.pagecompare;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.List;

public class CompareDebugHelper {

    public static void output3D(String outputFileName, float[] r1, float[] r2, int n, double scale) {
        // A null second grid becomes all zeros, so each bar height is just the absolute value of
        // r1 times scale.
        if (r2 == null) {
            r2 = new float[r1.length];
        }
        double gridSize = 20;
        double columnSize = 10;

        List<String> vList = new ArrayList<>();
        List<String> fList = new ArrayList<>();
        // A flat base plate starting one grid step before the origin and a marker column of height
        // 20 there frame the chart. Cell (x, y) is read row-major at y*n+x and centred at (20x,
        // 20y).
        outputRect(-gridSize, -gridSize, (n + 1)*gridSize, (n + 1)*gridSize, 0, vList, fList);
        outputColumn(-gridSize, -gridSize, columnSize, gridSize, vList, fList);
        for (int y = 0; y < n; y++) {
            for (int x = 0; x < n; x++) {
                double hei = Math.abs(r1[y*n+x]-r2[y*n+x])*scale;
                outputColumn(x * gridSize, y * gridSize, columnSize / 2, hei, vList, fList);
            }
        }

        try (PrintWriter pw = new PrintWriter(outputFileName)) {
            for (String v : vList)
                pw.println(v);
            for (String f : fList)
                pw.println(f);
        }
        catch (IOException e) {
            e.printStackTrace();
        }
    }

    private static void outputRect(double x, double y, double wid, double hei, double z, List<String> vList, List<String> fList) {
        // OBJ face indices are 1-based, so the first new vertex is s + 1, where s counts the
        // vertices already added.
        int s = vList.size();
        vList.add("v " + x + " "+ y + " " + z);
        vList.add("v " + (x+wid) + " "+ y + " " + z);
        vList.add("v " + (x+wid) + " "+ (y+hei) + " " + z);
        vList.add("v " + x + " "+ (y + hei )+ " " + z);
        fList.add("f " + (s + 1) + " " + (s + 2) + " " + (s + 3) + " " + (s + 4));
    }

    private static void outputColumn(double x, double y, double hw, double hei, List<String> vList, List<String> fList) {
        int s = vList.size();
        double h1 = 0;
        double h2 = hei;
        // A negative height puts the column below zero, so h1 stays the lower face.
        if (hei < 0) {
            h1 = hei;
            h2 = 0;
        }
        vList.add("v " + (x-hw) + " "+ (y-hw) + " " + h1);
        vList.add("v " + (x-hw) + " "+ (y-hw) + " " + h2);
        vList.add("v " + (x+hw) + " "+ (y-hw) + " " + h1);
        vList.add("v " + (x+hw) + " "+ (y-hw) + " " + h2);
        vList.add("v " + (x+hw) + " "+ (y+hw) + " " + h1);
        vList.add("v " + (x+hw) + " "+ (y+hw) + " " + h2);
        vList.add("v " + (x-hw) + " "+ (y+hw) + " " + h1);
        vList.add("v " + (x-hw) + " "+ (y+hw) + " " + h2);
        // Odd offsets are bottom corners and even offsets are top corners. The four side faces
        // come first, then the top (2,4,6,8) and the bottom (1,7,5,3).
        fList.add("f " + (s + 1) + " " + (s + 3) + " " + (s + 4) + " " + (s + 2));
        fList.add("f " + (s + 3) + " " + (s + 5) + " " + (s + 6) + " " + (s + 4));
        fList.add("f " + (s + 5) + " " + (s + 7) + " " + (s + 8) + " " + (s + 6));
        fList.add("f " + (s + 1) + " " + (s + 2) + " " + (s + 8) + " " + (s + 7));
        fList.add("f " + (s + 2) + " " + (s + 4) + " " + (s + 6) + " " + (s + 8));
        fList.add("f " + (s + 1) + " " + (s + 7) + " " + (s + 5) + " " + (s + 3));
    }
}
