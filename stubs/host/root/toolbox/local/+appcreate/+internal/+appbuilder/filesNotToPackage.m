function [rejected, header] = filesNotToPackage(varargin)
% Stand-in for the host's function appcreate.internal.appbuilder.filesNotToPackage: the files among
% those given that an app must not hold, the host's own files (in the host root or in the
% installation of the engine). Answers [] when all may be packaged.
hostRoot = fileparts(fileparts(fileparts(fileparts(fileparts(fileparts(mfilename('fullpath')))))));
roots = {hostRoot, OCTAVE_HOME()};
rejected = {};
for k = 1:numel(varargin)
    for r = 1:numel(roots)
        if strncmp(varargin{k}, [roots{r} filesep], numel(roots{r}) + 1)
            rejected{end + 1} = varargin{k};
            break;
        end
    end
end
if isempty(rejected)
    rejected = [];
end
header = 'The following files are part of the host installation and cannot be packaged:';
end
