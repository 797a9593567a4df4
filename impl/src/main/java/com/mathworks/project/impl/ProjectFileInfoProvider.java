/*
 * Supplies file-browser decorations for non-folder entries whose names end in ".prj". A per-file
 * type decoration holds the Target produced by ProjectManager's retriever for that file. The icon
 * and type-name decorations are derived from that Target through converters, so both follow
 * whatever the retriever yields.
 */
package com.mathworks.project.impl;

import com.mathworks.matlab.api.explorer.CoreFileDecoration;
import com.mathworks.matlab.api.explorer.FileDecoration;
import com.mathworks.matlab.api.explorer.FileDecorations;
import com.mathworks.matlab.api.explorer.FileDecorators;
import com.mathworks.matlab.api.explorer.FileInfoProvider;
import com.mathworks.matlab.api.explorer.FileSystemEntry;
import com.mathworks.project.impl.model.ProjectManager;
import com.mathworks.project.impl.model.Target;
import com.mathworks.util.Converter;

import java.text.MessageFormat;

import javax.swing.Icon;

public class ProjectFileInfoProvider implements FileInfoProvider
{
   /**
    * Shared key under which each file's Target is stored and from which the icon and type name are
    * derived.
    */
   private static final FileDecoration<Target> sTypeDecoration =
      new FileDecoration<Target>("deployment-project-type");

   public boolean isApplicable(FileSystemEntry entry)
   {
      // The suffix check is case-sensitive, so "a.PRJ" is not handled.
      return !entry.isFolder() && entry.getName().endsWith(".prj");
   }

   public void configureDecorations(final FileSystemEntry file, final FileDecorators decorators, FileDecorations decs)
   {
      decorators.set(sTypeDecoration, ProjectManager.createTypeRetriever(file));
      decorators.set(CoreFileDecoration.ICON, sTypeDecoration,
            new Converter<Target, Icon>() {
               public Icon convert(Target t) {
                  return t.getIcon();
               }
            });
      decorators.set(CoreFileDecoration.TYPE_NAME, sTypeDecoration,
            new Converter<Target, String>()
            {
               public String convert(Target t)
               {
                  String buildTarget = null;
                  if (t.getFileDescriptorOverride() != null)
                  {
                     // The override converter receives the file itself; if it returns null, the
                     // target's own name is used instead.
                     buildTarget = (String) t.getFileDescriptorOverride().convert(file);
                  }
                  // The localized pattern is filled with one argument, the chosen build-target
                  // string.
                  return MessageFormat.format(BuiltInResources.getString("fileinfo.description"),
                                              buildTarget != null ? buildTarget : t.getName());
               }
         }
      );
   }

}
