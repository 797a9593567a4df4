function packageapp(output, mainFile, files, productNames, productVersions, productIds, platforms, ...
                    version, summary, description, author, email, company, icon, screenshot, guid)
% Stand-in for the host's function appcreate.internal.packageapp: writes the app package OUTPUT, a
% zip archive holding the app's files under "app/" (at their paths relative to the main file's
% folder; files from elsewhere at their names), its icon and screenshot under "metadata/", and a
% description of the app in "metadata/appinfo.xml". The app's name is the name of OUTPUT.
[~, name] = fileparts(output);
root = fileparts(mainFile);
staging = tempname();
mkdir(staging);
cleanup = onCleanup(@() rmdir(staging, 's'));
appFiles = {};
for k = 1:numel(files)
    if strncmp(files{k}, [root filesep], numel(root) + 1)
        relative = files{k}(numel(root) + 2:end);
    else
        [~, base, ext] = fileparts(files{k});
        relative = [base ext];
    end
    target = fullfile(staging, 'app', relative);
    if exist(fileparts(target), 'dir') ~= 7
        mkdir(fileparts(target));
    end
    copyOrFail(files{k}, target);
    appFiles{end + 1} = relative;
end
mkdir(fullfile(staging, 'metadata'));
iconName = copyMetadata(icon, staging, 'icon');
screenshotName = copyMetadata(screenshot, staging, 'screenshot');
xml = {'<?xml version="1.0" encoding="UTF-8"?>', '<app>', ...
       element('name', name), element('version', version), element('guid', guid), ...
       element('summary', summary), element('description', description), element('author', author), ...
       element('email', email), element('company', company), element('icon', iconName), ...
       element('screenshot', screenshotName), element('main', appFiles{1}), '  <files>'};
for k = 1:numel(appFiles)
    xml{end + 1} = ['  ' element('file', appFiles{k})];
end
xml{end + 1} = '  </files>';
xml{end + 1} = '  <products>';
for k = 1:numel(productNames)
    xml{end + 1} = sprintf('    <product name="%s" version="%s" id="%s"/>', escape(productNames{k}), ...
                           escape(productVersions{k}), escape(productIds{k}));
end
xml{end + 1} = '  </products>';
xml{end + 1} = '  <platforms>';
for k = 1:numel(platforms)
    xml{end + 1} = ['  ' element('platform', platforms{k})];
end
xml{end + 1} = '  </platforms>';
xml{end + 1} = '</app>';
fid = fopen(fullfile(staging, 'metadata', 'appinfo.xml'), 'w');
fprintf(fid, '%s\n', xml{:});
fclose(fid);
if exist(output, 'file')
    delete(output);
end
zip(output, {'app', 'metadata'}, staging);
end

function copyOrFail(source, target)
[ok, message] = copyfile(source, target);
if ~ok
    error('appcreate:packageapp:copy', 'Cannot copy ''%s'': %s', source, message);
end
end

function name = copyMetadata(file, staging, kind)
% Copies the icon or screenshot into metadata/ as KIND plus its extension; '' when there is none.
name = '';
if ~isempty(file)
    [~, ~, ext] = fileparts(file);
    name = [kind ext];
    copyOrFail(file, fullfile(staging, 'metadata', name));
end
end

function text = element(tag, value)
if isempty(value)
    value = '';
end
text = sprintf('  <%s>%s</%s>', tag, escape(value), tag);
end

function text = escape(text)
text = strrep(strrep(strrep(strrep(text, '&', '&amp;'), '<', '&lt;'), '>', '&gt;'), '"', '&quot;');
end
