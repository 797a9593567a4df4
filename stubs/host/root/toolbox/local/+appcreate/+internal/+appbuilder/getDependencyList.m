function [files, productNames, productVersions, productIds, platforms] = getDependencyList(varargin)
% Stand-in for the host's function appcreate.internal.appbuilder.getDependencyList: the files the
% given files need. It follows the names used in each .m file to the function files they resolve
% to (on the path, in the folders of the given files, or in their private folders), leaving out the
% host's own files (host root and the engine's installation). The stand-in knows of no products
% beyond the host itself and of no platform limits, so those lists are empty.
hostRoot = fileparts(fileparts(fileparts(fileparts(fileparts(fileparts(mfilename('fullpath')))))));
roots = {hostRoot, OCTAVE_HOME()};
oldPath = path();
for k = 1:numel(varargin)
    addpath(fileparts(varargin{k}));
end
queue = varargin;
seen = varargin;
files = {};
while ~isempty(queue)
    file = queue{1};
    queue(1) = [];
    [folder, ~, ext] = fileparts(file);
    if ~strcmpi(ext, '.m') || exist(file, 'file') ~= 2
        continue;
    end
    names = unique(regexp(stripComments(fileread(file)), '[A-Za-z]\w*(\.[A-Za-z]\w*)*', 'match'));
    for n = 1:numel(names)
        found = fullfile(folder, 'private', [names{n} '.m']);
        if exist(found, 'file') ~= 2
            found = which(names{n});
        end
        if isempty(found) || exist(found, 'file') ~= 2 || any(strcmp(found, seen)) || isHostFile(found, roots)
            continue;
        end
        seen{end + 1} = found;
        files{end + 1} = found;
        queue{end + 1} = found;
    end
end
path(oldPath);
if isempty(files)
    files = [];
end
productNames = {};
productVersions = {};
productIds = {};
platforms = {};
end

function host = isHostFile(file, roots)
host = false;
for r = 1:numel(roots)
    host = host || strncmp(file, [roots{r} filesep], numel(roots{r}) + 1);
end
end

function text = stripComments(text)
% Drops comments (from % to the end of the line) outside of quoted text.
lines = strsplit(text, newline);
for k = 1:numel(lines)
    line = lines{k};
    quoted = false;
    for c = 1:numel(line)
        if line(c) == ''''
            quoted = ~quoted;
        elseif line(c) == '%' && ~quoted
            line = line(1:c - 1);
            break;
        end
    end
    lines{k} = line;
end
text = strjoin(lines, newline);
end
